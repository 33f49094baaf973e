/*
 * Groups the candidates by the package part of their qualified name and shows one coloured button
 * per package in a two-column grid; each update call rebuilds the grid from scratch. A click on a
 * package button, or on "All packages", goes to the single consumer set through
 * setOnPackageFilter, which starts as a no-op.
 */
package com.fendetec.ui;

import com.fendetec.engine.DCASSequencer;
import com.fendetec.model.PriorityTier;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Candidates grouped by package: one cell per package, coloured by its worst tier, with its count.
 * A click on a cell sends that package to the package filter; "All packages" sends null.
 */
class HeatmapPanel extends JPanel {

    /**
     * Zero rows and two columns: the grid adds as many rows as the packages need.
     */
    private final JPanel cells = new JPanel(new GridLayout(0, 2, 4, 4));
    private Consumer<String> onPackageFilter = pkg -> {};

    HeatmapPanel() {
        super(new BorderLayout(0, 8));
        setBackground(new Color(0x0D1117));
        setBorder(JBUI.Borders.empty(12, 16));
        cells.setOpaque(false);

        JLabel title = new JLabel("Candidates per package (colour = worst tier; click to filter)");
        title.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        title.setForeground(new Color(0x39C5CF));

        JButton all = new JButton("All packages");
        all.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        all.addActionListener(e -> onPackageFilter.accept(null));

        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(title, BorderLayout.WEST);
        top.add(all, BorderLayout.EAST);

        JPanel north = new JPanel(new BorderLayout(0, 8));
        north.setOpaque(false);
        north.add(top, BorderLayout.NORTH);
        north.add(cells, BorderLayout.CENTER);
        add(north, BorderLayout.NORTH);
    }

    void setOnPackageFilter(Consumer<String> onPackageFilter) { this.onPackageFilter = onPackageFilter; }

    void update(List<DCASSequencer.SequencedCandidate> candidates) {
        // package → [worst tier ordinal, count]; CRITICAL has the lowest ordinal.
        Map<String, int[]> byPackage = new TreeMap<>();
        for (DCASSequencer.SequencedCandidate sc : candidates) {
            String qn = sc.candidate.qualifiedName;
            // Takes everything before the last dot: "shop.Inventory" gives "shop",
            // "a.b.Outer.Inner" gives "a.b.Outer", and a name with no dot gives "", the default
            // package.
            String pkg = qn.contains(".") ? qn.substring(0, qn.lastIndexOf('.')) : "";
            // The worst ordinal starts at Integer.MAX_VALUE, so the first candidate always
            // replaces it. Every cell gets at least one candidate, so the later values() lookup
            // always sees a real ordinal; for example, ordinals 2 then 0 leave 0.
            int[] cell = byPackage.computeIfAbsent(pkg, k -> new int[]{Integer.MAX_VALUE, 0});
            cell[0] = Math.min(cell[0], sc.candidate.priorityBreakdown.tier.ordinal());
            cell[1]++;
        }

        cells.removeAll();
        // The TreeMap yields packages in alphabetical order, with the default package "" first.
        byPackage.forEach((pkg, cell) -> {
            PriorityTier worst = PriorityTier.values()[cell[0]];
            JButton b = new JButton((pkg.isEmpty() ? "(default package)" : pkg) + "  (" + cell[1] + ")");
            b.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
            b.setForeground(new Color(0x0D1117));
            b.setBackground(RecommendationCard.tierColor(worst));
            b.setOpaque(true);
            b.setBorderPainted(false);
            b.setToolTipText(cell[1] + " candidates, worst tier " + worst.label);
            // The default package sends "", which differs from the null that "All packages" sends.
            b.addActionListener(e -> onPackageFilter.accept(pkg));
            cells.add(b);
        });
        revalidate();
        repaint();
    }
}
