// Stand-in for the IDE's JBColor: the plain Swing look-and-feel colour.
package com.intellij.ui;

import java.awt.Color;

import javax.swing.UIManager;

public class JBColor extends Color {
    private JBColor(Color c) { super(c.getRGB(), true); }

    public static Color background() {
        Color c = UIManager.getColor("Panel.background");
        return c != null ? c : Color.WHITE;
    }
}
