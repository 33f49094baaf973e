// Stand-in for the IDE's Task (trimmed in the core jar: Backgroundable lacks the
// (Project, String, boolean) constructor). The host's ProgressManager runs it on a background
// thread and calls the callbacks on the event thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task implements Progressive {
    protected final Project myProject;
    protected final String myTitle;

    private Task(Project project, String title) {
        this.myProject = project;
        this.myTitle = title;
    }

    public final String getTitle() { return myTitle; }

    public void onSuccess() {}

    public void onThrowable(Throwable error) {}

    public void onFinished() {}

    public abstract static class Backgroundable extends Task {
        private final boolean canBeCancelled;

        public Backgroundable(Project project, String title, boolean canBeCancelled) {
            super(project, title);
            this.canBeCancelled = canBeCancelled;
        }

        public final boolean isCancellable() { return canBeCancelled; }
    }
}
