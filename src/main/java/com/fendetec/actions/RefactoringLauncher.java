/*
 * Opens the file behind a RefactoringCandidate, puts the caret on its class and runs the IntelliJ
 * action mapped from its smell type. launch() resolves the path on the calling thread, then defers
 * editor work to the event dispatch thread, with the class lookup done in a read action inside
 * that callback. A missing file yields a warning balloon naming the path; a missing editor or
 * action yields an information balloon from buildBody. actionIdFor and shortcutHint each map the
 * three SmellType cases.
 */
package com.fendetec.actions;

import com.fendetec.model.RefactoringCandidate;
import com.fendetec.model.SmellType;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;

/**
 * Navigates the developer to the target class in the editor and
 * invokes the matching IntelliJ refactoring action, or shows a FENDETEC
 * balloon notification describing the recommendation.
 */
public final class RefactoringLauncher {

    private RefactoringLauncher() {}

    public static void launch(Project project, RefactoringCandidate candidate) {
        // findFileByPath yields null when no file can be found at candidate.filePath, which ends
        // the launch with a warning.
        VirtualFile vf = LocalFileSystem.getInstance().findFileByPath(candidate.filePath);
        if (vf == null) {
            notify(project, "File not found: " + candidate.filePath, NotificationType.WARNING);
            return;
        }

        // Open the editor later on the EDT.
        ApplicationManager.getApplication().invokeLater(() -> {
            // Passing true focuses the editor; null comes back when the file cannot be shown in a
            // text editor, and then only the guidance balloon appears.
            Editor editor = FileEditorManager.getInstance(project)
                    .openTextEditor(new OpenFileDescriptor(project, vf), true);

            if (editor == null) {
                notify(project, buildBody(candidate), NotificationType.INFORMATION);
                return;
            }

            // Locate the class offset in a read action; -1 if not found.
            int offset = ReadAction.compute(() -> {
                PsiFile pf = PsiManager.getInstance(project).findFile(vf);
                if (!(pf instanceof PsiJavaFile pjf)) return -1;
                // Only the file's top-level classes are scanned, so a candidate naming a nested
                // class gets -1 and the caret stays where the editor opened.
                for (PsiClass c : pjf.getClasses()) {
                    if (candidate.qualifiedName.equals(c.getQualifiedName())) {
                        return c.getTextOffset();
                    }
                }
                return -1;
            });

            // With -1 the caret is left in place, but the refactoring action below is still
            // invoked.
            if (offset >= 0) {
                editor.getCaretModel().moveToOffset(offset);
            }

            // Invoke IntelliJ refactoring action
            String actionId = actionIdFor(candidate.smellType);
            // getAction returns null for an ID that is not registered, which routes to the
            // information balloon instead.
            AnAction action = ActionManager.getInstance().getAction(actionId);
            if (action != null) {
                // The context carries only the editor and project, so the action works from the
                // caret position set above.
                DataContext ctx = SimpleDataContext.builder()
                        .add(CommonDataKeys.EDITOR, editor)
                        .add(CommonDataKeys.PROJECT, project)
                        .build();
                ActionUtil.invokeAction(action, ctx,
                        ActionPlaces.EDITOR_POPUP, null, null);
            } else {
                notify(project, buildBody(candidate), NotificationType.INFORMATION);
            }
        });
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String actionIdFor(SmellType smellType) {
        // This switch expression has no default, so every SmellType constant needs a case here and
        // in shortcutHint for the code to compile.
        return switch (smellType) {
            case GOD_CLASS     -> "ExtractClass";
            case FEATURE_ENVY  -> "Move";
            case LONG_METHOD   -> "ExtractMethod";
        };
    }

    private static String buildBody(RefactoringCandidate c) {
        // The balloon body is HTML: the class name in bold, the smell's display name, its strategy
        // in bold and the keyboard hint.
        return "<b>" + c.className + "</b> · " + c.smellType.displayName
                + "<br/>Strategy: <b>" + c.smellType.refactoringStrategy + "</b>"
                + "<br/>Shortcut: <code>" + shortcutHint(c.smellType) + "</code>";
    }

    private static String shortcutHint(SmellType smellType) {
        return switch (smellType) {
            case GOD_CLASS     -> "Ctrl+Alt+Shift+T → Extract Class";
            case FEATURE_ENVY  -> "F6 → Move Method";
            case LONG_METHOD   -> "Ctrl+Alt+M → Extract Method";
        };
    }

    private static void notify(Project project, String content, NotificationType type) {
        // Balloons go to the group registered as "FENDETEC Notifications", with a fixed title and
        // the caller's content and severity.
        NotificationGroupManager.getInstance()
                .getNotificationGroup("FENDETEC Notifications")
                .createNotification("FENDETEC Refactoring Guide", content, type)
                .notify(project);
    }
}
