/*
 * Builds a dark placeholder panel with one centred italic label; it holds no state and never
 * changes after construction.
 */
package com.fendetec.ui;

import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Placeholder card showing an "Analyzing…" message. */
class LoadingCard extends JPanel {
    LoadingCard() {
        super(new BorderLayout());
        setBackground(new Color(0x0D1117));
        setBorder(JBUI.Borders.empty(16));
        // A width of 0 leaves the width to the parent layout; only the 160-pixel height is a real
        // request.
        setPreferredSize(new Dimension(0, 160));
        JLabel l = new JLabel("Analyzing…");
        l.setForeground(new Color(0x6E7681));
        l.setFont(new Font("JetBrains Mono", Font.ITALIC, 11));
        l.setHorizontalAlignment(SwingConstants.CENTER);
        add(l, BorderLayout.CENTER);
    }
}
