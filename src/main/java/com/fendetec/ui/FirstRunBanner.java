/*
 * Shows a one-off message with the first result this panel receives, then hides itself on every
 * later result, using a single flag that is never reset.
 */
package com.fendetec.ui;

import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

/**
 * Short explanation shown with the first result this panel receives, and hidden from the next
 * result on.
 */
class FirstRunBanner extends JPanel {

    private final JLabel text = new JLabel();
    /**
     * Set by the first showIfNeeded call; after that, each call only hides the banner.
     */
    private boolean seenResult = false;

    FirstRunBanner() {
        super(new BorderLayout());
        setBackground(new Color(0x161B22));
        setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, new Color(0x30363D)),
                JBUI.Borders.empty(4, 12)));
        text.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        text.setForeground(new Color(0x39C5CF));
        add(text, BorderLayout.CENTER);
        // Stays hidden until showIfNeeded first runs, so the empty banner takes no space.
        setVisible(false);
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
    }

    void showIfNeeded(int totalCandidatesFound) {
        if (seenResult) {
            setVisible(false);
            return;
        }
        seenResult = true;
        // A count of 0 gets its own wording. Any other count, for example 12, reads "First
        // analysis done: 12 candidates, …".
        text.setText(totalCandidatesFound == 0
                ? "First analysis done: no class stood out as a refactoring candidate."
                : "First analysis done: " + totalCandidatesFound + " candidates, ranked by priority"
                        + " and ordered so that prerequisites come first. Click a row for details.");
        setVisible(true);
        revalidate();
        repaint();
    }
}
