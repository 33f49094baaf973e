package com.fendetec.ui;

import com.fendetec.engine.DCASSequencer;
import com.fendetec.services.FendeTecAppSettings;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The three highest-priority candidates as {@link RecommendationCard}s ranked 1..3, with an
 * {@link EmptyCard} for each empty slot. Hidden when the app setting showTop3Summary is off.
 */
class Top3Panel extends JPanel {

    private final Project project;

    Top3Panel(Project project) {
        this.project = project;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(new Color(0x0D1117));
        setBorder(JBUI.Borders.empty(8, 12, 4, 12));
        // Explicit, so that the left-aligned cards inside do not shift this panel in its parent.
        setAlignmentX(CENTER_ALIGNMENT);
        setVisible(false);
    }

    void update(List<DCASSequencer.SequencedCandidate> top3, Map<String, Double> projectAvgs,
                boolean expert) {
        removeAll();
        if (!FendeTecAppSettings.getInstance().getSettings().showTop3Summary) {
            setVisible(false);
            return;
        }
        add(heading("TOP 3 PRIORITY ACTIONS"));
        for (int rank = 1; rank <= 3; rank++) {
            add(Box.createVerticalStrut(4));
            add(rank <= top3.size()
                    ? new RecommendationCard(top3.get(rank - 1), project, rank, projectAvgs, expert)
                    : new EmptyCard(rank));
        }
        refresh();
    }

    void showLoading() {
        removeAll();
        add(heading("TOP 3 PRIORITY ACTIONS"));
        add(new LoadingCard());
        refresh();
    }

    void showError(String message) {
        removeAll();
        JLabel l = heading("Analysis failed: " + message);
        l.setForeground(new Color(0xF85149));
        add(l);
        refresh();
    }

    /** Never taller than its content, so a BoxLayout parent does not stretch the cards. */
    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    /** Never wider than the visible width, as the candidate list below. */
    @Override
    public Dimension getPreferredSize() {
        return TieredCandidateList.withinViewport(this, super.getPreferredSize());
    }

    private void refresh() {
        for (Component c : getComponents()) ((JComponent) c).setAlignmentX(LEFT_ALIGNMENT);
        setVisible(true);
        revalidate();
        repaint();
    }

    private static JLabel heading(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("JetBrains Mono", Font.BOLD, 11));
        l.setForeground(new Color(0x39C5CF));
        return l;
    }
}
