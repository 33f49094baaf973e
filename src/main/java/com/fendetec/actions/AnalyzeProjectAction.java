/*
 * Action that shows the FENDETEC tool window and calls the project service's runAnalysis with null
 * instead of a file. Its update() enables it whenever a project is open and the service is not
 * already analyzing.
 */
package com.fendetec.actions;

import com.fendetec.services.FendeTecProjectService;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;

import org.jetbrains.annotations.NotNull;

/**
 * Analyzes the whole project.
 */
public final class AnalyzeProjectAction extends AnAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) return;

        ToolWindowManager.getInstance(project)
            .getToolWindow("FENDETEC")
            .show();

        FendeTecProjectService service = FendeTecProjectService.getInstance(project);
        // Null is the argument AnalyzeFileAction never passes, since it always hands over a
        // PsiJavaFile.
        service.runAnalysis(null);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        boolean enabled = project != null
                && !FendeTecProjectService.getInstance(project).isAnalyzing();
        e.getPresentation().setEnabled(enabled);
    }
}
