/*
 * Shows a one-line strip naming the refactoring candidate whose file path matches the given file,
 * taken from the latest analysis result. Each update call rebuilds the strip's children from
 * scratch. It hides the whole panel when there is no file, no result or no matching candidate.
 * Tier colour comes from RecommendationCard and the tooltip from ExpandableRow, and the View
 * button opens the candidate's file in the editor.
 */
package com.fendetec.ui;

import com.fendetec.engine.DCASSequencer;
import com.fendetec.model.RefactoringCandidate;
import com.fendetec.services.FendeTecProjectService;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

/**
 * Slim banner showing the refactoring candidate for the active file, if any.
 */
class ActiveFileBanner extends JPanel {

    private final Project project;

    ActiveFileBanner(Project project) {
        super(new BorderLayout());
        this.project = project;
        setBackground(new Color(0x161B22));
        setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, new Color(0x30363D)),
                JBUI.Borders.empty(4, 12)
        ));
        // Hidden at construction so the strip takes no visible space until update finds a match.
        // The 36-pixel height cap keeps a vertical BoxLayout parent from stretching it.
        setVisible(false);
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
    }

    void update(VirtualFile vf, FendeTecProjectService.AnalysisResult result) {
        // Clearing first makes each call replace the previous contents instead of appending to
        // them. Every early return below leaves the panel empty and hidden.
        removeAll();
        if (vf == null || result == null) {
            setVisible(false);
            return;
        }
        String path = vf.getPath();
        // Matching is exact string equality between the file's path and candidate.filePath. Only
        // the first match in sequence-list order is shown, so a file with two candidates displays
        // the earlier one.
        Optional<DCASSequencer.SequencedCandidate> match =
                result.sequencedCandidates.stream()
                        .filter(item -> path.equals(item.candidate.filePath))
                        .findFirst();

        if (match.isEmpty()) { setVisible(false); return; }

        DCASSequencer.SequencedCandidate sc = match.get();
        RefactoringCandidate c = sc.candidate;
        Color tc = RecommendationCard.tierColor(c.priorityBreakdown.tier);

        JLabel pin = new JLabel("  📍  ");
        pin.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));

        // For example, class name OrderService with sequenceOrder 3 gives "OrderService  —  <smell
        // name>  ·  Seq #3  ·  <tier label>".
        JLabel info = new JLabel(
                c.className + "  —  " + c.smellType.displayName
                + "  ·  Seq #" + sc.sequenceOrder
                + "  ·  " + c.priorityBreakdown.tier.label
        );
        info.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        info.setForeground(tc);
        info.setToolTipText(ExpandableRow.tierTooltip(c.priorityBreakdown.tier));

        JButton goBtn = new JButton("View");
        goBtn.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        goBtn.setMargin(new Insets(2, 6, 2, 6));
        goBtn.addActionListener(e -> {
            // The path is resolved again at click time from c.filePath rather than reusing vf. If
            // nothing is found there, the click does nothing.
            VirtualFile target = LocalFileSystem.getInstance().findFileByPath(c.filePath);
            if (target != null) new OpenFileDescriptor(project, target).navigate(true);
        });

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        left.setOpaque(false);
        left.add(pin);
        left.add(info);

        add(left, BorderLayout.WEST);
        add(goBtn, BorderLayout.EAST);
        // After removeAll and add, revalidate and repaint are needed so Swing lays out and paints
        // the new children.
        setVisible(true);
        revalidate();
        repaint();
    }
}
