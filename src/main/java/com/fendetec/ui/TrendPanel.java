/*
 * Swing panel that shows how a project's scan results change over time. The constructor builds a
 * scrolling body with chartArea stacked above statsArea, then shows the empty state. Each call to
 * update reads the project's snapshots from ScanHistoryStore and rebuilds both areas from scratch:
 * a legend, a TrendChartComponent, one row per scan with per-tier counts, and, when there are at
 * least two scans, a first-to-last comparison. showEmpty replaces everything with a placeholder
 * message, and the two static helpers give every label the same font styling.
 */
package com.fendetec.ui;

import com.fendetec.model.PriorityTier;
import com.fendetec.services.FendeTecProjectService;
import com.fendetec.services.ScanHistoryStore;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Displays historical scan snapshots as a trend chart using a
 * {@link TrendChartComponent} canvas.
 */
public final class TrendPanel extends JPanel {

    /**
     * Shared palette for backgrounds, borders, text shades and trend colours, reused by every
     * builder method so that the empty state and the filled state look consistent.
     */
    private static final Color BG        = new Color(0x0D1117);
    private static final Color SURFACE   = new Color(0x161B22);
    private static final Color BORDER_C  = new Color(0x30363D);
    private static final Color TEXT      = new Color(0xE6EDF3);
    private static final Color TEXT_MUTE = new Color(0x8B949E);
    private static final Color TEXT_DIM  = new Color(0x6E7681);
    private static final Color CYAN      = new Color(0x39C5CF);
    private static final Color GREEN     = new Color(0x4AC26B);
    private static final Color RED       = new Color(0xF85149);

    /**
     * chartArea and statsArea are the only two containers that update and showEmpty clear and
     * refill; everything else inside them is rebuilt on each call.
     */
    private final JPanel chartArea  = new JPanel(new BorderLayout());
    private final JPanel statsArea  = new JPanel();
    private final JLabel emptyLabel = new JLabel();

    public TrendPanel() {
        super(new BorderLayout());
        setBackground(BG);
        setBorder(JBUI.Borders.empty(12, 16));

        // A vertical BoxLayout stacks history rows top to bottom; each child's alignmentX decides
        // its horizontal placement, which is why the added components set LEFT_ALIGNMENT.
        statsArea.setLayout(new BoxLayout(statsArea, BoxLayout.Y_AXIS));
        statsArea.setOpaque(false);
        chartArea.setOpaque(false);

        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);
        // chartArea sits in NORTH, so it gets only its preferred height, and statsArea takes the
        // remaining space below it.
        body.add(chartArea, BorderLayout.NORTH);
        body.add(statsArea, BorderLayout.CENTER);

        JBScrollPane scroll = new JBScrollPane(body);
        scroll.setBorder(null);
        // With horizontal scrolling disabled, content wider than the viewport is clipped rather
        // than reachable by scrolling sideways.
        scroll.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        add(scroll, BorderLayout.CENTER);

        // Starts in the empty state so that the panel has visible content before the first update
        // call.
        showEmpty();
    }

    // ── Main update entry point ───────────────────────────────────────────────

    public void update(String projectName,
                       FendeTecProjectService.AnalysisResult result) {

        // History is looked up by project name, and a missing key yields an empty list. The copy
        // into a new ArrayList means the loop below iterates a private list rather than the
        // store's own.
        ScanHistoryStore.State state = ScanHistoryStore.getInstance().getState();
        List<ScanHistoryStore.ScanSnapshot> history =
                new ArrayList<>(state.history.getOrDefault(projectName, Collections.emptyList()));

        // Both areas are cleared before the empty check so that an old chart never stays on screen
        // when the new history is empty.
        chartArea.removeAll();
        statsArea.removeAll();

        // showEmpty clears the areas again and adds the placeholder box, so returning here leaves
        // only the empty state on screen.
        if (history.isEmpty()) { showEmpty(); return; }

        emptyLabel.setVisible(false);

        // Legend panel
        JLabel howToTitle = makeLabel("How to read this chart", true, CYAN);
        howToTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel howToBody = new JLabel(
                "<html><span style='color:#8B949E; font-size:10px;'>" +
                "Each dot represents one analysis scan. " +
                "The number above each dot is the total count of code smell candidates detected at that time. " +
                "A <b style='color:#4AC26B'>falling line</b> means you are making progress. " +
                "A <b style='color:#F85149'>rising line</b> means smells are increasing. " +
                "The coloured chips show how many candidates were in each priority tier " +
                "(red = Critical, orange = High, yellow = Medium, green = Low)." +
                "</span></html>");
        howToBody.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        howToBody.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded maximum size lets BoxLayout stretch the HTML label to the panel width, so
        // its text can wrap instead of forcing one long line.
        howToBody.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JPanel howToPanel = new JPanel();
        howToPanel.setLayout(new BoxLayout(howToPanel, BoxLayout.Y_AXIS));
        howToPanel.setBackground(SURFACE);
        howToPanel.setBorder(new CompoundBorder(
                new LineBorder(BORDER_C, 1, true),
                JBUI.Borders.empty(8, 10)));
        howToPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        howToPanel.add(howToTitle);
        howToPanel.add(Box.createVerticalStrut(4));
        howToPanel.add(howToBody);

        // Chart
        JLabel chartTitle = makeLabel("Candidate count over time", true, CYAN);
        JPanel titleRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        titleRow.setOpaque(false);
        titleRow.add(chartTitle);

        // The chart receives the same copied, ordered snapshot list that the rows below use, so
        // point N on the chart matches the row labelled "Scan N".
        TrendChartComponent chart = new TrendChartComponent(history);
        // A width of 0 relies on the BorderLayout CENTER slot to stretch the chart horizontally;
        // the 200 px height becomes the chart's contribution to chartArea's preferred height.
        chart.setPreferredSize(new Dimension(0, 200));

        chartArea.add(howToPanel, BorderLayout.NORTH);
        JPanel chartWrapper = new JPanel(new BorderLayout(0, 6));
        chartWrapper.setOpaque(false);
        chartWrapper.setBorder(JBUI.Borders.emptyTop(10));
        chartWrapper.add(titleRow, BorderLayout.NORTH);
        chartWrapper.add(chart, BorderLayout.CENTER);
        chartArea.add(chartWrapper, BorderLayout.CENTER);

        // History list
        statsArea.add(Box.createVerticalStrut(12));
        JLabel histTitle = makeLabel("Scan history", true, CYAN);
        histTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        statsArea.add(histTitle);
        statsArea.add(Box.createVerticalStrut(4));

        JLabel histHint = new JLabel(
                "<html><span style='color:#6E7681; font-size:9px;'>" +
                "C = Critical  |  H = High  |  M = Medium  |  L = Low" +
                "</span></html>");
        histHint.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        histHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        statsArea.add(histHint);
        statsArea.add(Box.createVerticalStrut(6));

        // The formatter is created fresh on each update and used only locally, and it formats in
        // the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Scan numbers follow list order starting at 1, so "Scan 1" is whatever snapshot the store
        // placed first.
        int scanNum = 1;

        for (ScanHistoryStore.ScanSnapshot snap : history) {
            Set<String> keys = snap.scores.keySet();
            // The total is the number of keys in the snapshot's scores map, so each scored entry
            // counts as one candidate whatever its score.
            int total = keys.size();

            // Each tier count re-streams the scores and buckets them with PriorityTier.fromScore.
            // For example, scores mapping to CRITICAL, LOW and LOW give the chips 1 C, 0 H, 0 M
            // and 2 L.
            long crit = snap.scores.values().stream()
                    .filter(s -> PriorityTier.fromScore(s) == PriorityTier.CRITICAL).count();
            long high = snap.scores.values().stream()
                    .filter(s -> PriorityTier.fromScore(s) == PriorityTier.HIGH).count();
            long med  = snap.scores.values().stream()
                    .filter(s -> PriorityTier.fromScore(s) == PriorityTier.MEDIUM).count();
            long low  = snap.scores.values().stream()
                    .filter(s -> PriorityTier.fromScore(s) == PriorityTier.LOW).count();

            JPanel row = new JPanel(new BorderLayout(8, 0));
            row.setBackground(SURFACE);
            row.setBorder(new CompoundBorder(
                    new LineBorder(BORDER_C, 1, true),
                    JBUI.Borders.empty(5, 8)));
            // Capping the height at 38 px stops BoxLayout from stretching rows vertically to fill
            // spare space, while the unbounded width lets each row span the panel.
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            row.setAlignmentX(Component.LEFT_ALIGNMENT);

            JLabel timeLbl = makeLabel(
                    "Scan " + scanNum + "   " + sdf.format(new Date(snap.timestampMs)),
                    false, TEXT_DIM);
            // A fixed preferred width keeps the WEST time column the same size on every row, so
            // the chips line up vertically.
            timeLbl.setPreferredSize(new Dimension(200, 14));

            JPanel tierChips = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            tierChips.setOpaque(false);
            // Chip colours come from RecommendationCard.tierColor, so the tiers match the colours
            // used on recommendation cards.
            tierChips.add(tinyChip(crit + " C", RecommendationCard.tierColor(PriorityTier.CRITICAL)));
            tierChips.add(tinyChip(high + " H", RecommendationCard.tierColor(PriorityTier.HIGH)));
            tierChips.add(tinyChip(med  + " M", RecommendationCard.tierColor(PriorityTier.MEDIUM)));
            tierChips.add(tinyChip(low  + " L", RecommendationCard.tierColor(PriorityTier.LOW)));
            tierChips.add(makeLabel("= " + total + " total", false, TEXT_MUTE));

            row.add(timeLbl, BorderLayout.WEST);
            row.add(tierChips, BorderLayout.CENTER);

            statsArea.add(row);
            statsArea.add(Box.createVerticalStrut(3));
            scanNum++;
        }

        // Trend summary
        if (history.size() >= 2) {
            ScanHistoryStore.ScanSnapshot first = history.get(0);
            ScanHistoryStore.ScanSnapshot last  = history.get(history.size() - 1);
            // The delta compares only the first and last snapshots and ignores the scans in
            // between. For example, first 12 and last 9 gives -3, which shows "Down 3" in green; 9
            // followed by 12 gives "Up 3" in red.
            int delta = last.scores.size() - first.scores.size();

            statsArea.add(Box.createVerticalStrut(10));

            String trendText;
            Color  trendColor;
            if (delta < 0) {
                trendText  = "Down " + Math.abs(delta) + " candidates since the first scan -- good progress!";
                trendColor = GREEN;
            } else if (delta > 0) {
                trendText  = "Up " + delta + " candidates since the first scan -- smells are growing.";
                trendColor = RED;
            } else {
                trendText  = "Stable -- no change in total candidates since the first scan.";
                trendColor = TEXT_DIM;
            }

            JLabel trendLbl = makeLabel(trendText, false, trendColor);
            trendLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The border uses a darker shade of the trend colour, so the box outline matches the
            // message's tone.
            trendLbl.setBorder(new CompoundBorder(
                    new LineBorder(trendColor.darker(), 1, true),
                    JBUI.Borders.empty(5, 8)));
            trendLbl.setBackground(SURFACE);
            // A JLabel paints its background only when opaque, so this is needed for the SURFACE
            // fill to show.
            trendLbl.setOpaque(true);
            trendLbl.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
            statsArea.add(trendLbl);
        }

        statsArea.add(Box.createVerticalStrut(6));
        JLabel hint = makeLabel(
                "Run more analyses over time to build a richer history (max 5 scans stored).",
                false, new Color(0x484F58));
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        statsArea.add(hint);

        // Components were added to already-displayed containers, so revalidate re-runs layout and
        // repaint redraws the result.
        revalidate();
        repaint();
    }

    // ── Empty state ───────────────────────────────────────────────────────────

    private void showEmpty() {
        chartArea.removeAll();
        statsArea.removeAll();

        JPanel emptyBox = new JPanel();
        emptyBox.setLayout(new BoxLayout(emptyBox, BoxLayout.Y_AXIS));
        emptyBox.setBackground(SURFACE);
        emptyBox.setBorder(new CompoundBorder(
                new LineBorder(BORDER_C, 1, true),
                JBUI.Borders.empty(20, 16)));
        emptyBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel title = makeLabel("No scan history yet", true, CYAN);
        // CENTER_ALIGNMENT inside the vertical BoxLayout centres the title and body horizontally
        // within the box.
        title.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel body = new JLabel(
                "<html><center>" +
                "<span style='color:#6E7681; font-family:monospace; font-size:10px;'>" +
                "Run at least one analysis to see trends over time.<br/>" +
                "After a few scans, this tab will show you a chart of how your codebase health changes.<br/>" +
                "A falling line means you are resolving smells faster than new ones appear." +
                "</span></center></html>");
        body.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        body.setAlignmentX(Component.CENTER_ALIGNMENT);

        emptyBox.add(title);
        emptyBox.add(Box.createVerticalStrut(8));
        emptyBox.add(body);

        statsArea.add(emptyBox);
        revalidate();
        repaint();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static JLabel makeLabel(String text, boolean bold, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("JetBrains Mono", bold ? Font.BOLD : Font.PLAIN, 10));
        label.setForeground(color);
        return label;
    }

    /**
     * The chip draws dark text on an opaque tier-coloured fill. The padding spaces in the text
     * plus the EmptyBorder give it a pill-like width around short labels such as "3 C".
     */
    private static JLabel tinyChip(String text, Color color) {
        JLabel chip = new JLabel(" " + text + " ");
        chip.setFont(new Font("JetBrains Mono", Font.BOLD, 8));
        chip.setForeground(BG);
        chip.setBackground(color);
        chip.setOpaque(true);
        chip.setBorder(new EmptyBorder(1, 3, 1, 3));
        return chip;
    }
}
