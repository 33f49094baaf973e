// Stand-in for the IDE's ToolWindow: a panel the host shows beside the editor.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

public interface ToolWindow {
    JComponent getComponent();

    void show();
}
