// Stand-in for the IDE's OpenFileDescriptor: opens a file in the host's editor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class OpenFileDescriptor {
    private final Project project;
    private final VirtualFile file;

    public OpenFileDescriptor(Project project, VirtualFile file) {
        this.project = project;
        this.file = file;
    }

    public VirtualFile getFile() { return file; }

    public void navigate(boolean requestFocus) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus);
    }
}
