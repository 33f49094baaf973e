package com.fendetec.ui;

import com.fendetec.services.FendeTecProjectService;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

/**
 * One-line run summary: health score, change since the previous run, classes analysed, candidates
 * found and whether the model answered. Hidden until the first result.
 */
class SummaryBar extends JPanel {

    private final JLabel healthLbl = label(Font.BOLD, 12);
    private final JLabel deltaLbl  = label(Font.BOLD, 10);
    private final JLabel countsLbl = label(Font.PLAIN, 10);
    private final JLabel modelLbl  = label(Font.PLAIN, 10);

    SummaryBar() {
        super(new FlowLayout(FlowLayout.LEFT, 12, 0));
        setBackground(new Color(0x161B22));
        setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, new Color(0x30363D)),
                JBUI.Borders.empty(6, 12)));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        countsLbl.setForeground(new Color(0x8B949E));
        add(healthLbl);
        add(deltaLbl);
        add(countsLbl);
        add(modelLbl);
        setVisible(false);
    }

    /**
     * @param delta health change since the previous run, or Integer.MIN_VALUE when there is none
     */
    void update(FendeTecProjectService.AnalysisResult result, int health, int delta) {
        healthLbl.setText("Health " + health + "/100  ·  " + DashboardPanel.healthLabel(health));
        healthLbl.setForeground(DashboardPanel.healthColor(health));

        deltaLbl.setVisible(delta != Integer.MIN_VALUE);
        // A rising health score is progress, so an increase is green and a drop is red.
        deltaLbl.setText(delta > 0 ? "▲" + delta : delta < 0 ? "▼" + (-delta) : "±0");
        deltaLbl.setForeground(delta > 0 ? new Color(0x4AC26B)
                : delta < 0 ? new Color(0xF85149) : new Color(0x6E7681));
        deltaLbl.setToolTipText("Change since the previous run");

        countsLbl.setText(result.totalClassesAnalyzed + " classes analysed  ·  "
                + result.totalCandidatesFound + " candidates found");
        modelLbl.setText(result.moeConnected ? "Model: answered" : "Model: no answer (local heuristic)");
        modelLbl.setForeground(result.moeConnected ? new Color(0x4AC26B) : new Color(0x6E7681));

        setVisible(true);
        revalidate();
        repaint();
    }

    private static JLabel label(int style, int size) {
        JLabel l = new JLabel();
        l.setFont(new Font("JetBrains Mono", style, size));
        return l;
    }
}
