// Stand-in for the IDE's AnActionEvent: the context and presentation of one invocation.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
    private final DataContext dataContext;
    private final Presentation presentation = new Presentation();

    public AnActionEvent(DataContext dataContext) { this.dataContext = dataContext; }

    public Project getProject() { return getData(CommonDataKeys.PROJECT); }

    public <T> T getData(DataKey<T> key) { return dataContext.getData(key); }

    public Presentation getPresentation() { return presentation; }
}
