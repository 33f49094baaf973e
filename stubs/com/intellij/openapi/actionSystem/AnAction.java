// Stand-in for the IDE's AnAction: an action the host puts in its menus.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    public abstract void actionPerformed(AnActionEvent e);

    public void update(AnActionEvent e) {}
}
