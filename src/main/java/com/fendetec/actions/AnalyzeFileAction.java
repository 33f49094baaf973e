/*
 * Menu action that runs the project service's analysis on the Java file in the current context.
 * update() enables it only when a project is open, the context file is a PsiJavaFile and the
 * service reports no run in progress. actionPerformed() repeats the project and file checks, shows
 * the FENDETEC tool window and hands the PSI file to runAnalysis.
 */
package com.fendetec.actions;

import com.fendetec.services.FendeTecProjectService;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;

import org.jetbrains.annotations.NotNull;

/**
 * Analyzes only the selected Java file.
 */
public final class AnalyzeFileAction extends AnAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        PsiFile psiFile = e.getData(CommonDataKeys.PSI_FILE);
        if (project == null || !(psiFile instanceof PsiJavaFile)) return;

        ToolWindowManager.getInstance(project).getToolWindow("FENDETEC").show();

        FendeTecProjectService service = FendeTecProjectService.getInstance(project);
        service.runAnalysis(psiFile);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        PsiFile psiFile = e.getData(CommonDataKeys.PSI_FILE);
        // Checking isAnalyzing greys the action out during a run, so a second analysis cannot be
        // started from this menu item while one is active.
        boolean enabled = project != null
                && psiFile instanceof PsiJavaFile
                && !FendeTecProjectService.getInstance(project).isAnalyzing();
        e.getPresentation().setEnabled(enabled);
    }
}
