/*
 * Draws one PriorityBreakdown as five labelled horizontal bars with the formatted total printed
 * underneath. Each bar takes a score, clamps it to 0..1 for the fill width, and shows the
 * unclamped value as a percentage. The fifth bar averages two components into one. Each row
 * carries an HTML tooltip that describes its component, and all bars are built once in the
 * constructor, so a new breakdown needs a new chart.
 */
package com.fendetec.ui;

import com.fendetec.model.PriorityBreakdown;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Horizontal bar chart showing each component of the WMCA priority score.
 */
class PriorityBreakdownChart extends JPanel {

    PriorityBreakdownChart(PriorityBreakdown bd, Map<String, Double> projectAvgs) {
        super(new BorderLayout());
        setOpaque(false);
        setPreferredSize(new Dimension(0, 64));

        // Five rows with a 2 px vertical gap, one for each scoreBar call below; adding a bar
        // without raising the row count would make GridLayout add a column.
        JPanel bars = new JPanel(new GridLayout(5, 1, 0, 2));
        bars.setOpaque(false);

        bars.add(scoreBar("Structural",    bd.structuralImpactScore, new Color(0x58A6FF),
                "<html><b>En -- Strategic Importance</b><br/>" +
                "Dependency-graph centrality (incoming + outgoing edges).<br/>" +
                "High = fixing this class improves a larger part of your architecture.</html>"));

        bars.add(scoreBar("Evolutionary",  bd.evolutionaryScore,     new Color(0xBC8CFF),
                "<html><b>CMn -- Code Evolution</b><br/>" +
                "Historical modification frequency via JGit mining.<br/>" +
                "High = volatile class, likely accumulating debt faster.</html>"));

        bars.add(scoreBar("Complexity",    bd.complexityLevel,       new Color(0xF0883E),
                "<html><b>CLn -- Criticality Level</b><br/>" +
                "Aggregated severity from the MoE detection ensemble.<br/>" +
                "High = critical structural issues, not minor stylistic ones.</html>"));

        bars.add(scoreBar("Confidence",   bd.confidenceScore,       new Color(0x4AC26B),
                "<html><b>CS -- Confidence Score</b><br/>" +
                "MoE ensemble certainty that a genuine smell exists here.<br/>" +
                "Low = verify manually before refactoring.</html>"));

        // Two components share one bar as their plain mean; for example, refactoringROI 0.4 and
        // metricDeltaScore 0.8 give 0.6, drawn as 60%.
        bars.add(scoreBar("Refactor ROI",  (bd.refactoringROI + bd.metricDeltaScore)/2.0,
                                                                    new Color(0xE3B341),
                "<html><b>w1*SRn + w2*Dn -- Security Risk &amp; ROI</b><br/>" +
                "SRn: information-hiding violations (COA + CIDA).<br/>" +
                "Dn: projected improvement in delta LOC, delta CC, delta CBO, delta LCOM.</html>"));

        // Three decimal places; for example, a total of 1.23456 prints as "Ptotal: 1.235".
        JLabel total = new JLabel(String.format("Ptotal: %.3f", bd.total));
        total.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        total.setForeground(new Color(0xE6EDF3));
        total.setHorizontalAlignment(SwingConstants.RIGHT);

        add(bars, BorderLayout.CENTER);
        add(total, BorderLayout.SOUTH);
    }

    private static JPanel scoreBar(String label, double value, Color color, String tooltip) {
        JPanel row = new JPanel(new BorderLayout(4, 0));
        row.setOpaque(false);
        row.setToolTipText(tooltip);

        // The label is padded on the right to 13 characters so names line up in the monospaced
        // font; the 72 px preferred width also fixes the column.
        JLabel lbl = new JLabel(String.format("%-13s", label));
        lbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 8));
        lbl.setForeground(new Color(0x6E7681));
        lbl.setPreferredSize(new Dimension(72, 10));

        // The clamp applies only to the fill, so a value of 1.4 draws a full bar while the label
        // reads 140%, and a negative value draws an empty track.
        double clamped = Math.max(0.0, Math.min(1.0, value));
        JComponent bar = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // Background track
                g2.setColor(new Color(0x30363D));
                // The track is inset 2 px at the top and bottom and spans the full width, so the
                // fill drawn over it shows how far the value reaches.
                g2.fillRoundRect(0, 2, getWidth(), getHeight() - 4, 4, 4);
                // Fill
                int fill = (int) (getWidth() * clamped);
                // A zero width is skipped, so a value of 0 shows the bare track.
                if (fill > 0) {
                    g2.setColor(color);
                    g2.fillRoundRect(0, 2, fill, getHeight() - 4, 4, 4);
                }
            }
        };
        bar.setOpaque(false);
        bar.setPreferredSize(new Dimension(0, 10));

        // The label uses the raw value, not clamped, and rounds to a whole percent, so 0.456 reads
        // 46%.
        JLabel pct = new JLabel(String.format("%.0f%%", value * 100));
        pct.setFont(new Font("JetBrains Mono", Font.PLAIN, 8));
        pct.setForeground(color);
        pct.setPreferredSize(new Dimension(28, 10));
        pct.setHorizontalAlignment(SwingConstants.RIGHT);

        row.add(lbl, BorderLayout.WEST);
        row.add(bar, BorderLayout.CENTER);
        row.add(pct, BorderLayout.EAST);
        return row;
    }
}
