// Stand-in for the IDE's ActionUtil: updates the action, then performs it when enabled.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;

import java.awt.event.InputEvent;

public final class ActionUtil {
    private ActionUtil() {}

    public static void invokeAction(AnAction action, DataContext dataContext, String place,
                                    InputEvent inputEvent, Runnable onDone) {
        // The place and input event are ignored here, while the IDE records them in the event it
        // builds.
        AnActionEvent event = new AnActionEvent(dataContext);
        action.update(event);
        if (event.getPresentation().isEnabled()) action.actionPerformed(event);
        if (onDone != null) onDone.run();
    }
}
