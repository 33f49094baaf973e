// Stand-in for the IDE's CommonDataKeys: the keys the actions read from their context.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public final class CommonDataKeys {
    private CommonDataKeys() {}

    public static final DataKey<Project> PROJECT  = DataKey.create("project");
    public static final DataKey<Editor>  EDITOR   = DataKey.create("editor");
    public static final DataKey<PsiFile> PSI_FILE = DataKey.create("psi.File");
}
