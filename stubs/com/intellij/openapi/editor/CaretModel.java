// Stand-in for the IDE's CaretModel: the caret of an editor.
package com.intellij.openapi.editor;

public interface CaretModel {
    void moveToOffset(int offset);

    int getOffset();
}
