// Stand-in for the IDE's FileEditorManager: the host's editors, one project service.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileEditorManager {
    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class);
    }

    public abstract VirtualFile[] getSelectedFiles();

    public abstract Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor);
}
