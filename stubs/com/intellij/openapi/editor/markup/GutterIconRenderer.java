// Stand-in for the IDE's GutterIconRenderer: only the alignment of a gutter icon.
package com.intellij.openapi.editor.markup;

public abstract class GutterIconRenderer {
    public enum Alignment { LEFT }
}
