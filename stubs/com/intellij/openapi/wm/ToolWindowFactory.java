// Stand-in for the IDE's ToolWindowFactory: fills a tool window that plugin.xml declares.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);
}
