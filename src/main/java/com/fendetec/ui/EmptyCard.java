/*
 * Draws a dark, fixed-height placeholder card whose only content is a large dim centred rank
 * label.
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

/** Placeholder card that shows only its rank number. */
class EmptyCard extends JPanel {
    /**
     * The label reads "#" followed by the slot, for example slot 2 gives "#2".
     */
    EmptyCard(int slot) {
        super(new BorderLayout());
        setBackground(new Color(0x0D1117));
        setBorder(JBUI.Borders.empty(16));
        // A preferred width of 0 leaves the width to the parent layout while fixing the height at
        // 160.
        setPreferredSize(new Dimension(0, 160));
        JLabel lbl = new JLabel("#" + slot);
        lbl.setForeground(new Color(0x30363D));
        lbl.setFont(new Font("JetBrains Mono", Font.BOLD, 28));
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        add(lbl, BorderLayout.CENTER);
    }
}
