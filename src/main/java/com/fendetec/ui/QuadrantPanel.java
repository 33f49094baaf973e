/*
 * Plots sequenced refactoring candidates as coloured dots over a four-quadrant map. The panel
 * starts hidden, and callers make it visible and call update(), which swaps the list and requests
 * a repaint. Each paint fills the quadrants inside a 40 px margin, draws the axes and labels, then
 * places each candidate by its build risk (x) and priority total (y), coloured by tier.
 */
package com.fendetec.ui;

import com.fendetec.engine.DCASSequencer;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

class QuadrantPanel extends JPanel {

    /**
     * Starting with an empty list lets paint run before the first update() without drawing any
     * dots.
     */
    private List<DCASSequencer.SequencedCandidate> candidates = Collections.emptyList();

    QuadrantPanel() {
        setPreferredSize(new Dimension(0, 200));
        setVisible(false);
        setBackground(new Color(0x0D1117));
        setBorder(new CompoundBorder(
                JBUI.Borders.empty(4, 12),
                new LineBorder(new Color(0x30363D), 1, true)));
        setToolTipText(
            "<html>Priority Map — each dot is one candidate.<br/>" +
            "X axis = Build Risk (how many classes are affected by the change)<br/>" +
            "Y axis = WMCA priority score<br/>" +
            "Colour = tier (red=CRITICAL, orange=HIGH, yellow=MEDIUM, green=LOW)</html>");
    }

    /**
     * The list reference is stored as passed, so later changes to it show up on the next repaint.
     */
    void update(List<DCASSequencer.SequencedCandidate> c) {
        this.candidates = c;
        repaint();
    }

    @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // With a 40 px margin, a 300 x 200 panel gives a 220 x 120 plot, with the axis lines at x
        // = 150 and y = 100.
        int w = getWidth(), h = getHeight();
        int pad  = 40;
        int plotW = w - 2 * pad;
        int plotH = h - 2 * pad;
        int cx   = pad + plotW / 2;   // x of the vertical axis line
        int cy  = pad + plotH / 2;   // y of the horizontal axis line

        // Quadrant backgrounds
        g2.setColor(new Color(0x4AC26B).darker().darker());
        // Screen y grows downward, so the top row holds high priority. Left is low risk, which
        // makes top-left the high-priority, low-risk corner.
        g2.fillRect(pad, pad,   plotW/2, plotH/2);   // top-left = quick wins
        g2.setColor(new Color(0xF0883E).darker().darker());
        g2.fillRect(cx,  pad,   plotW/2, plotH/2);   // top-right = plan
        g2.setColor(new Color(0x39C5CF).darker().darker());
        g2.fillRect(pad, cy,  plotW/2, plotH/2);   // bottom-left = low priority
        g2.setColor(new Color(0x30363D));
        g2.fillRect(cx,  cy,  plotW/2, plotH/2);   // bottom-right = skip

        // Axis lines
        g2.setColor(new Color(0x484F58));
        g2.drawLine(cx, pad, cx, pad + plotH);
        g2.drawLine(pad, cy, pad + plotW, cy);

        // Quadrant labels
        g2.setFont(new Font("JetBrains Mono", Font.BOLD, 8));
        g2.setColor(new Color(0x4AC26B));
        g2.drawString("Quick Wins",   pad + 4, pad + 14);
        g2.setColor(new Color(0xF0883E));
        g2.drawString("Plan Carefully",cx + 4,  pad + 14);
        g2.setColor(new Color(0x39C5CF));
        g2.drawString("Low Priority", pad + 4,  pad + plotH - 4);
        g2.setColor(new Color(0x6E7681));
        g2.drawString("Skip",         cx  + 4,  pad + plotH - 4);

        // Axis labels
        g2.setFont(new Font("JetBrains Mono", Font.PLAIN, 8));
        g2.setColor(new Color(0x6E7681));
        g2.drawString("← Low Risk",  pad, h - 6);
        g2.drawString("High Risk →", pad + plotW - 60, h - 6);
        g2.drawString("↑ Priority",  2, pad + 10);

        // Plot dots
        for (var sc : candidates) {
            // X = buildRisk (0→1), Y = priority (0→1)
            double riskN = Math.min(1.0, sc.buildRisk.ordinal() / 3.0);
            // priorityTotal can exceed 1.0, so clamp it to 1.0
            double impactN  = Math.min(1.0,sc.candidate.priorityTotal);

            // The build risk ordinal is divided by 3, so ordinals 0 to 3 map to 0, 0.33, 0.67 and
            // 1, and higher ordinals are clamped to the right edge. For example, ordinal 2 on a
            // 220 px plot gives 40 + 146 = 186.
            int dotX = pad + (int)(plotW * riskN);
            // The y value is flipped so higher priority sits higher; impactN 0.5 on a 120 px plot
            // gives 40 + 120 - 60 = 100, which is on the horizontal axis.
            int dotY = pad + plotH - (int)(plotH * impactN);

            // The tier colour comes from RecommendationCard, so dots match the tier colours used
            // there.
            Color dc = RecommendationCard.tierColor(sc.candidate.priorityBreakdown.tier);
            g2.setColor(dc);
            // A 10 px circle is centred on the point, and the dark outline drawn next keeps dots
            // that overlap apart.
            g2.fill(new Ellipse2D.Double(dotX-5, dotY-5, 10, 10));
            g2.setColor(new Color(0x0D1117));
            g2.draw(new Ellipse2D.Double(dotX-5, dotY-5, 10, 10));
        }
        // Only the copy made by g.create() is disposed, so the hint and colour changes do not leak
        // into the caller's Graphics.
        g2.dispose();
    }
}
