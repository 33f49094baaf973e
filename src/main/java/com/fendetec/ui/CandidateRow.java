/*
 * Builds one list row for a sequenced candidate. The left side holds the sequence number, class
 * name and smell; the right side holds the Ptotal score and a Go button, and the border and score
 * take the tier's colour. Clicking Go hands the candidate to RefactoringLauncher, while clicking
 * elsewhere on the row opens the candidate's file in the editor. All text and colours are copied
 * into the components once, at construction.
 */
package com.fendetec.ui;

import com.fendetec.actions.RefactoringLauncher;
import com.fendetec.engine.DCASSequencer;
import com.fendetec.model.RefactoringCandidate;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

class CandidateRow extends JPanel {

    CandidateRow(DCASSequencer.SequencedCandidate sc, Project project) {
        super(new BorderLayout());
        RefactoringCandidate c = sc.candidate;
        Color lineColor = RecommendationCard.tierColor(c.priorityBreakdown.tier);

        setOpaque(false);
        setBorder(new CompoundBorder(
                new LineBorder(lineColor, 1, true),
                new EmptyBorder(4, 8, 4, 8)
        ));
        // Caps the height at 32 pixels so a vertical BoxLayout list keeps rows compact while they
        // still fill the width.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        left.setOpaque(false);

        JLabel seq = new JLabel("#" + sc.sequenceOrder);
        seq.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        seq.setForeground(new Color(0x58A6FF));
        // A fixed preferred width gives every row the same sequence column, so class names line up
        // from row to row.
        seq.setPreferredSize(new Dimension(24, 14));

        JLabel cls = new JLabel(c.className);
        cls.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        cls.setForeground(new Color(0xE6EDF3));

        JLabel smell = new JLabel(c.smellType.displayName);
        smell.setFont(new Font("JetBrains Mono", Font.ITALIC, 9));
        smell.setForeground(new Color(0x6E7681));

        left.add(seq);
        left.add(cls);
        left.add(smell);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        right.setOpaque(false);

        // Uses three decimals; for example, a priorityTotal of 0.4567 displays as "Ptotal: 0.457".
        JLabel score = new JLabel(String.format("Ptotal: %.3f", c.priorityTotal));
        score.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        score.setForeground(lineColor);

        JButton applyBtn = new JButton("Go");
        applyBtn.setFont(new Font("JetBrains Mono", Font.BOLD, 8));
        applyBtn.setForeground(new Color(0x0D1117));
        applyBtn.setBackground(lineColor);
        applyBtn.setOpaque(true);
        applyBtn.setBorderPainted(false);
        applyBtn.setFocusPainted(false);
        applyBtn.setPreferredSize(new Dimension(28, 14));
        applyBtn.setToolTipText("Open class and show refactoring guidance");
        // The button has its own mouse handling, so clicks on it launch the refactoring and do not
        // reach the row listener below. Clicks on the plain labels fall through to the row.
        applyBtn.addActionListener(e -> RefactoringLauncher.launch(project, c));

        right.add(score);
        right.add(applyBtn);

        add(left,  BorderLayout.WEST);
        add(right, BorderLayout.EAST);

        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Skips the click if another handler already consumed it. Otherwise it resolves
                // the stored path at click time and does nothing if no file is found there.
                if (e.isConsumed()) return;
                VirtualFile vf = LocalFileSystem.getInstance().findFileByPath(c.filePath);
                if (vf != null) new OpenFileDescriptor(project, vf).navigate(true);
            }
        });
    }
}
