// Stand-in for the IDE's LineMarkerProvider: gives a gutter marker for a PSI element, or null.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

public interface LineMarkerProvider {
    LineMarkerInfo<?> getLineMarkerInfo(PsiElement element);
}
