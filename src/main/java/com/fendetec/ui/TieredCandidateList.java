/*
 * Rebuilds a vertical list from the sequenced candidates on each update. It first cuts the list to
 * the configured maximum, then for each priority tier in enum order adds a coloured header with
 * its count and one ExpandableRow per candidate. During the rebuild it fills rowsByClass so that
 * scrollAndHighlight can find a class's row later. showLoading and showError replace everything
 * with one line and empty that map. The size overrides keep the panel no taller than its content
 * and no wider than the enclosing viewport.
 */
package com.fendetec.ui;

import com.fendetec.engine.DCASSequencer;
import com.fendetec.model.PriorityTier;
import com.fendetec.services.FendeTecAppSettings;
import com.fendetec.services.ScanHistoryStore;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Every candidate as an {@link ExpandableRow}, grouped under its priority tier from CRITICAL down;
 * within a tier the given order is kept. At most the app setting maxCandidatesShown rows.
 */
class TieredCandidateList extends JPanel {

    private final Project                     project;
    private final BiConsumer<String, Boolean> onSprintToggled;
    private final Consumer<String>            onNavigate;
    /** Qualified name to its first row, for scrollAndHighlight. */
    private final Map<String, ExpandableRow>  rowsByClass = new HashMap<>();

    /**
     * The two callbacks are not called here; they are passed unchanged to every row this list
     * creates.
     */
    TieredCandidateList(Project project, BiConsumer<String, Boolean> onSprintToggled,
                        Consumer<String> onNavigate) {
        this.project = project;
        this.onSprintToggled = onSprintToggled;
        this.onNavigate = onNavigate;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(new Color(0x0D1117));
        setBorder(JBUI.Borders.empty(4, 12, 12, 12));
        // Explicit, so that the left-aligned rows inside do not shift this panel in its parent.
        setAlignmentX(CENTER_ALIGNMENT);
    }

    void update(List<DCASSequencer.SequencedCandidate> candidates, String projectName,
                Map<String, Double> projectAvgs, Set<String> sprintSelection,
                DashboardPanel.RenderContext ctx) {
        removeAll();
        rowsByClass.clear();
        int max = FendeTecAppSettings.getInstance().getSettings().maxCandidatesShown;
        // The cut happens before grouping, so it follows the given order, not the tiers. With max
        // 20 and 30 candidates, the first 20 are kept whatever their tier, and the last 10 are
        // dropped even if they are CRITICAL.
        List<DCASSequencer.SequencedCandidate> shown =
                candidates.subList(0, Math.min(max, candidates.size()));
        if (shown.isEmpty()) {
            add(line("No candidates to show.", new Color(0x6E7681)));
        }

        ScanHistoryStore history = ScanHistoryStore.getInstance();
        // Tiers are visited in declaration order and empty ones are skipped, so a tier with no
        // shown candidate gets no header.
        for (PriorityTier tier : PriorityTier.values()) {
            List<DCASSequencer.SequencedCandidate> inTier = shown.stream()
                    .filter(sc -> sc.candidate.priorityBreakdown.tier == tier).toList();
            if (inTier.isEmpty()) continue;
            JLabel header = line(tier.label.toUpperCase() + "  (" + inTier.size() + ")",
                    RecommendationCard.tierColor(tier));
            header.setToolTipText(ExpandableRow.tierTooltip(tier));
            add(header);
            for (DCASSequencer.SequencedCandidate sc : inTier) {
                // One key selects the trend from the scan history and also the reviewed and
                // dismissed flags, so all three refer to the same candidate.
                String key = DashboardPanel.dismissKey(sc);
                ExpandableRow row = new ExpandableRow(sc, project,
                        history.getTrend(projectName, key, sc.candidate.priorityTotal),
                        projectAvgs, sprintSelection.contains(sc.candidate.qualifiedName),
                        onSprintToggled, onNavigate, ctx, key,
                        ctx.reviewedItems.contains(key), ctx.dismissedItems.contains(key));
                // When a qualified name appears in more than one row, the first row keeps the
                // entry, and scrollAndHighlight goes to it.
                rowsByClass.putIfAbsent(sc.candidate.qualifiedName, row);
                add(row);
            }
        }
        // Compares against the uncut list: 30 candidates with max 20 adds "Showing 20 of 30. …".
        if (candidates.size() > max) {
            add(line("Showing " + max + " of " + candidates.size()
                    + ". Raise \"Max candidates shown\" in Settings to see more.", new Color(0x6E7681)));
        }
        refresh();
    }

    void showLoading() {
        removeAll();
        // Emptying the map means scrollAndHighlight does nothing while a placeholder is shown.
        rowsByClass.clear();
        add(line("Analyzing…", new Color(0x6E7681)));
        refresh();
    }

    void showError(String message) {
        removeAll();
        rowsByClass.clear();
        add(line("Analysis failed: " + message, new Color(0xF85149)));
        refresh();
    }

    /** Scrolls to the row of that class and flashes it; does nothing when it is not listed. */
    void scrollAndHighlight(String qualifiedName) {
        ExpandableRow row = rowsByClass.get(qualifiedName);
        if (row == null) return;
        // The rectangle is in the row's own coordinates, as scrollRectToVisible expects, and
        // covers the whole row.
        row.scrollRectToVisible(new Rectangle(0, 0, row.getWidth(), row.getHeight()));
        row.flash();
    }

    @Override
    public Dimension getMaximumSize() {
        // The height is capped at the preferred height so a BoxLayout parent does not stretch the
        // list; the width is left unbounded.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    /** Never wider than the visible width, so wrapped rows keep to it: wider content is clipped, not scrolled. */
    @Override
    public Dimension getPreferredSize() {
        return withinViewport(this, super.getPreferredSize());
    }

    static Dimension withinViewport(JComponent c, Dimension size) {
        Container viewport = SwingUtilities.getAncestorOfClass(JViewport.class, c);
        // Outside a viewport the size comes back unchanged. Inside one, only the width is cut to
        // the viewport's current width, and the passed Dimension itself is modified.
        if (viewport != null) size.width = Math.min(size.width, viewport.getWidth());
        return size;
    }

    private void refresh() {
        // BoxLayout positions children by their alignmentX, so every child is set to the left
        // edge; the cast expects each child to be a JComponent.
        for (Component c : getComponents()) ((JComponent) c).setAlignmentX(LEFT_ALIGNMENT);
        revalidate();
        repaint();
    }

    private static JLabel line(String text, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        l.setForeground(color);
        l.setBorder(JBUI.Borders.empty(8, 0, 4, 0));
        // Caps each label's height at its preferred height so BoxLayout never gives it spare
        // vertical space.
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, l.getPreferredSize().height));
        return l;
    }
}
