/*
 * Builds a one-row grid of four cells comparing WMC, CBO, LCOM and RFC before and after the change
 * held in a MetricDelta. The constructor turns each value into plain ints for cell, which builds a
 * self-contained bordered panel; nothing is kept after construction.
 */
package com.fendetec.ui;

import com.fendetec.model.MetricDelta;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/** Four cells showing Before -> After, with a tooltip showing project average. */
class MetricDeltaTable extends JPanel {
    /**
     * Averages are looked up by lowercase key; a missing key shows as 0, and intValue truncates,
     * so an average of 12.9 displays as 12.
     */
    MetricDeltaTable(MetricDelta d, Map<String, Double> projectAvgs) {
        super(new GridLayout(1, 4, 6, 0));
        setOpaque(false);
        add(cell("WMC", d.wmcBefore, d.wmcAfter,
                projectAvgs.getOrDefault("wmc", 0.0).intValue(), ""));
        add(cell("CBO", d.cboBefore, d.cboAfter,
                projectAvgs.getOrDefault("cbo", 0.0).intValue(), ""));
        // LCOM is treated as a fraction and shown as a whole percent: 0.456 becomes (int)45.6 =
        // 45, labelled "45%".
        add(cell("LCOM", (int)(d.lcomBefore * 100), (int)(d.lcomAfter * 100),
                (int)(projectAvgs.getOrDefault("lcom", 0.0) * 100), "%"));
        add(cell("RFC", d.rfcBefore, d.rfcAfter,
                projectAvgs.getOrDefault("rfc", 0.0).intValue(), ""));
    }

    private static JPanel cell(String name, int before, int after, int avg, String suffix) {
        // The colour is chosen from the already truncated ints: green when the value fell, grey
        // when it is equal, red when it rose. So an LCOM of 0.452 before and 0.458 after both show
        // 45, and the cell is grey.
        boolean improved = after < before;
        Color color = improved ? new Color(0x4AC26B)
                : after == before ? new Color(0x6E7681) : new Color(0xF85149);
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setBorder(new CompoundBorder(
                new LineBorder(new Color(0x30363D), 1, true),
                new EmptyBorder(2, 4, 2, 4)));
        // On hover, the HTML tooltip repeats before, after and project average on separate lines.
        p.setToolTipText("<html><b>" + name + "</b><br/>Before: " + before + suffix +
                "<br/>After: " + after + suffix + "<br/>Project avg: " + avg + suffix + "</html>");

        JLabel nameLbl = new JLabel(name);
        nameLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 8));
        nameLbl.setForeground(new Color(0x6E7681));
        nameLbl.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel valueLbl = new JLabel(before + suffix + "->" + after + suffix);
        valueLbl.setFont(new Font("JetBrains Mono", Font.BOLD, 8));
        valueLbl.setForeground(color);
        valueLbl.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel avgLbl = new JLabel("avg:" + avg + suffix);
        avgLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 7));
        avgLbl.setForeground(new Color(0x484F58));
        avgLbl.setHorizontalAlignment(SwingConstants.CENTER);

        p.add(nameLbl, BorderLayout.NORTH);
        p.add(valueLbl, BorderLayout.CENTER);
        p.add(avgLbl, BorderLayout.SOUTH);
        return p;
    }
}
