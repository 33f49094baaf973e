// Stand-in for the IDE's Editor: a text editor open on one file.
package com.intellij.openapi.editor;

import com.intellij.openapi.vfs.VirtualFile;

public interface Editor {
    CaretModel getCaretModel();

    VirtualFile getVirtualFile();
}
