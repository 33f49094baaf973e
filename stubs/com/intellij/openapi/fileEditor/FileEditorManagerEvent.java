// Stand-in for the IDE's FileEditorManagerEvent: the newly selected file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public final class FileEditorManagerEvent {
    private final VirtualFile newFile;

    public FileEditorManagerEvent(VirtualFile newFile) { this.newFile = newFile; }

    public VirtualFile getNewFile() { return newFile; }
}
