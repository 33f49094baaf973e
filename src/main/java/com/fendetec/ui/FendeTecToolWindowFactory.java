package com.fendetec.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;

import java.awt.BorderLayout;

/** Creates the dashboard as the content of the FENDETEC tool window declared in plugin.xml. */
public final class FendeTecToolWindowFactory implements ToolWindowFactory {

    @Override
    public void createToolWindowContent(Project project, ToolWindow toolWindow) {
        toolWindow.getComponent().add(new DashboardPanel(project), BorderLayout.CENTER);
    }
}
