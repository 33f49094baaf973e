// Stand-in for the IDE's LineMarkerInfo: an icon and tooltip for the gutter at an element's range.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.Icon;

public class LineMarkerInfo<T extends PsiElement> {
    public final int startOffset;
    private final T element;
    private final Icon icon;
    private final Function<? super T, String> tooltipProvider;

    public LineMarkerInfo(T element, TextRange range, Icon icon,
                          Function<? super T, String> tooltipProvider,
                          BiConsumer<MouseEvent, ? super T> navigationHandler,
                          GutterIconRenderer.Alignment alignment,
                          Supplier<String> accessibleNameProvider) {
        // The navigation handler, alignment and accessible name are ignored here, unlike the IDE's
        // LineMarkerInfo, which keeps them for clicks, icon placement and screen readers.
        this.element = element;
        this.startOffset = range.getStartOffset();
        this.icon = icon;
        this.tooltipProvider = tooltipProvider;
    }

    public Icon getIcon() { return icon; }

    public String getLineMarkerTooltip() { return tooltipProvider.apply(element); }
}
