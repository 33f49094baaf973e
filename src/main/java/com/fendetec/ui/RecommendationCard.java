/*
 * Renders one sequenced refactoring candidate as a clickable card in a fixed dark palette. The
 * constructor builds both a compact header and a detailed body up front, hides the body, and
 * stacks them in a BorderLayout. Later clicks only flip the body's visibility and the card's
 * preferred height; nothing is rebuilt. The expert flag decides the body's content: expert mode
 * adds metric insights, a priority chart and a metric-delta table, while user mode adds a fixed
 * plain-language paragraph per smell type. The chip, tier-color and risk-color helpers are
 * package-visible statics.
 */
package com.fendetec.ui;

import com.fendetec.actions.RefactoringLauncher;
import com.fendetec.engine.DCASSequencer;
import com.fendetec.engine.SmellExplainer;
import com.fendetec.model.FeatureVector;
import com.fendetec.model.NormalizedVector;
import com.fendetec.model.PriorityBreakdown;
import com.fendetec.model.PriorityTier;
import com.fendetec.model.RefactoringCandidate;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

/**
 * RecommendationCard — expand/collapse support.
 *
 * COLLAPSED (default):  rank + class + smell + impact summary + tier + [+]
 * EXPANDED (click):     explanation + charts (expert mode) + dependencies + actions + [-]
 *
 * The expanded view is shown or hidden by a visibility toggle; the card and its
 * parents re-layout on expand/collapse.
 */
public final class RecommendationCard extends JPanel {

    /**
     * Hard-coded colors for the card background, the body's separator line and three text shades;
     * the IDE theme has no effect on them.
     */
    private static final Color BG         = new Color(0x0D1117);
    private static final Color SURFACE    = new Color(0x161B22);
    private static final Color BORDER_C   = new Color(0x30363D);
    private static final Color TEXT       = new Color(0xE6EDF3);
    private static final Color TEXT_MUTE  = new Color(0x8B949E);
    private static final Color TEXT_DIM   = new Color(0x6E7681);

    /**
     * The sequenced wrapper supplies the sequence order and build risk for the action row, and c
     * is its candidate, cached for the many field reads below.
     */
    private final DCASSequencer.SequencedCandidate sc;
    private final RefactoringCandidate              c;
    private final Project                           project;
    /**
     * Computed once from the candidate's tier and reused for the border, rank, chips, insight text
     * and apply button, so the card does not reflect a later tier change.
     */
    private final Color                             tierColor;
    /**
     * Per-metric project averages, read by buildAvgContext and handed to the chart and table; a
     * missing key counts as 0.0.
     */
    private final Map<String, Double>               projectAvgs;
    /** Expert mode: full technical breakdown.
     * User mode: plain-language English — no jargon. */
    private final boolean expertMode;

    /**
     * Only toggleExpand changes this flag, and it starts false to match expandedView being hidden
     * in the constructor.
     */
    private boolean  expanded = false;
    private final JPanel collapsedView;
    private final JPanel expandedView;

    public RecommendationCard(DCASSequencer.SequencedCandidate sc, Project project,
                               int rank, Map<String, Double> projectAvgs, boolean expertMode) {
        // The fields must be assigned before the build calls below, because both views read c,
        // tierColor and expertMode while they are built.
        super(new BorderLayout());
        this.sc          = sc;
        this.c           = sc.candidate;
        this.project     = project;
        this.tierColor   = tierColor(c.priorityBreakdown.tier);
        this.projectAvgs = projectAvgs;
        this.expertMode  = expertMode;

        setBackground(BG);
        updateBorder(false);
        // Zero width with a 72-pixel height pins the collapsed card's height and leaves the width
        // to the container; toggleExpand restores this same value when collapsing.
        setPreferredSize(new Dimension(0, 72));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Both views are built eagerly here, so the expanded content reflects the candidate as it
        // was at construction time.
        this.collapsedView = buildCollapsedView(rank);
        this.expandedView  = buildExpandedView(rank);
        expandedView.setVisible(false);

        // The header sits in NORTH and the body in CENTER, so the body opens below a header that
        // stays visible.
        add(collapsedView, BorderLayout.NORTH);
        add(expandedView,  BorderLayout.CENTER);

        // Clicks on the card or its collapsed header toggle expansion; hover highlights the border
        MouseAdapter toggleAdapter = new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Clicks already consumed, as the apply button marks its own, are skipped so they
                // do not flip the card.
                if (!e.isConsumed()) toggleExpand();
            }
            @Override public void mouseEntered(MouseEvent e) { updateBorder(true);  }
            @Override public void mouseExited(MouseEvent e)  { updateBorder(false); }
        };
        addMouseListener(toggleAdapter);
        // The same adapter is attached to the header panel, so clicks and hover over the header
        // behave the same as over the card's own area.
        collapsedView.addMouseListener(toggleAdapter);
    }

    public RecommendationCard(DCASSequencer.SequencedCandidate sc, Project project,
                               int rank, Map<String, Double> projectAvgs) {
        // This overload passes false, so it always builds a user-mode card.
        this(sc, project, rank, projectAvgs, false); // defaults to user mode
    }

    // ── Toggle ────────────────────────────────────────────────────────────────

    private void toggleExpand() {
        // The flag flips first, so the body's visibility and the flag stay in step.
        expanded = !expanded;
        expandedView.setVisible(expanded);

        // Expanding clears the fixed preferred size so the layout derives a height from the
        // visible body. Collapsing reinstates the 72-pixel height; otherwise the card would keep
        // its expanded height.
        if (expanded) {
            // Let it size naturally
            setPreferredSize(null);
        } else {
            setPreferredSize(new Dimension(0, 72));
        }
        revalidate();
        repaint();
        // Walk up parent chain and force layout recalculation
        Container p = getParent();
        // Every ancestor up to the root is revalidated, not just the card, so enclosing panels and
        // scroll areas redo their layout for the new height.
        while (p != null) {
            p.revalidate();
            p = p.getParent();
        }
    }

    private void updateBorder(boolean hover) {
        // Hover thickens the line from 1 to 2 pixels and trims the padding by one to compensate.
        // Vertically 1+10 and 2+9 both give 11; horizontally 1+12 and 2+11 both give 13. The
        // content therefore never shifts when the pointer enters or leaves.
        int ht = hover ? 9 : 10;
        int hs = hover ? 11 : 12;
        setBorder(new CompoundBorder(
            new LineBorder(hover ? tierColor : tierColor.darker(), hover ? 2 : 1, true),
            new EmptyBorder(ht, hs, ht, hs)
        ));
    }

    // ── Collapsed view ────────────────────────────────────────────────────────

    private JPanel buildCollapsedView(int rank) {
        // The header puts the rank on the west, the name, smell and summary stacked in the center,
        // and the tier chip and expand hint on the east, with an 8-pixel gap between regions.
        JPanel p = new JPanel(new BorderLayout(8, 0));
        p.setOpaque(false);

        // Rank — larger font for readability
        JLabel rankLbl = new JLabel("#" + rank);
        rankLbl.setFont(new Font("JetBrains Mono", Font.BOLD, 16));
        rankLbl.setForeground(tierColor);
        // A fixed preferred width gives every card's rank column the same size, so the middle
        // columns line up across cards.
        rankLbl.setPreferredSize(new Dimension(28, 20));
        JPanel rankWrap = new JPanel(new BorderLayout());
        rankWrap.setOpaque(false);
        rankWrap.add(rankLbl, BorderLayout.NORTH);  // align to top (matches class name row)
        rankWrap.setBorder(JBUI.Borders.emptyRight(4));
        p.add(rankWrap, BorderLayout.WEST);

        // Middle: class name + smell type
        JPanel mid = new JPanel();
        mid.setLayout(new BoxLayout(mid, BoxLayout.Y_AXIS));
        mid.setOpaque(false);

        JLabel clsLbl = new JLabel(c.className);
        clsLbl.setFont(new Font("JetBrains Mono", Font.BOLD, 11));
        clsLbl.setForeground(TEXT);
        clsLbl.setToolTipText(c.qualifiedName);
        // Each child of the vertical BoxLayout gets left alignment; mixed alignment values would
        // offset them from one another.
        clsLbl.setAlignmentX(LEFT_ALIGNMENT);

        JLabel smellLbl = new JLabel(c.smellType.displayName);
        smellLbl.setFont(new Font("JetBrains Mono", Font.ITALIC, 9));
        smellLbl.setForeground(TEXT_DIM);
        // The smell chip in buildExpandedTop repeats this same tooltip, with the name in bold over
        // its description.
        smellLbl.setToolTipText("<html><b>" + c.smellType.displayName + "</b><br/>" + c.smellType.description + "</html>");
        smellLbl.setAlignmentX(LEFT_ALIGNMENT);

        // 1-2 line impact summary — fills the blank space under the card name
        String summaryText = expertMode
            ? ExpandableRow.generateImpactSummary(c, false)
            : ExpandableRow.generateImpactSummary(c, true);
        // The summary flag is the inverse of expertMode (true in user mode). A non-editable,
        // non-focusable wrapping text area is used so long text wraps at word boundaries within
        // the card width.
        JTextArea summary = new JTextArea(summaryText);
        summary.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        summary.setForeground(TEXT_MUTE);
        summary.setOpaque(false);
        summary.setEditable(false);
        summary.setFocusable(false);
        summary.setLineWrap(true);
        summary.setWrapStyleWord(true);
        summary.setBorder(JBUI.Borders.empty(1, 0, 0, 0));
        summary.setAlignmentX(LEFT_ALIGNMENT);

        mid.add(clsLbl);
        mid.add(smellLbl);
        mid.add(summary);
        p.add(mid, BorderLayout.CENTER);

        // Right: tier badge + expand hint
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        right.setOpaque(false);
        // Both views take the tier tooltip from ExpandableRow, so the two describe tiers
        // identically.
        JLabel tierChip = chip(c.priorityBreakdown.tier.label, tierColor);
        tierChip.setToolTipText(ExpandableRow.tierTooltip(c.priorityBreakdown.tier));
        right.add(tierChip);

        // The [+] hint is plain text and the card's listeners handle the click. It still reads [+]
        // when expanded because the header is never rebuilt.
        JLabel expandHint = new JLabel("[+]");
        expandHint.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        expandHint.setForeground(TEXT_DIM);
        expandHint.setToolTipText("Click to expand");
        right.add(expandHint);

        p.add(right, BorderLayout.EAST);
        return p;
    }

    // ── Expanded view ─────────────────────────────────────────────────────────

    private JPanel buildExpandedView(int rank) {
        // The body is a vertical stack: a one-pixel top line separates it from the header, then
        // badges, explanation, optional charts, dependencies and actions follow in that order.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setBorder(new MatteBorder(1, 0, 0, 0, BORDER_C));

        p.add(Box.createVerticalStrut(6));
        p.add(buildExpandedTop(rank));
        p.add(Box.createVerticalStrut(6));

        // Insights need both expert mode and a feature vector. Expert mode without a vector falls
        // through both branches, so the body then shows neither insights nor the plain paragraph.
        if (expertMode && c.featureVector != null) {
            // Rich SmellExplainer — TECHNICAL mode only
            try {
                // Any exception while approximating the vector or ranking insights is swallowed;
                // only the insight block is dropped and the rest of the body still builds.
                NormalizedVector nv = buildNormalizedApprox(c);
                List<SmellExplainer.MetricInsight> insights
                    = SmellExplainer.topInsights(nv, 2);

                if (!insights.isEmpty()) {
                    JPanel insightPanel = new JPanel();
                    insightPanel.setLayout(new BoxLayout(insightPanel, BoxLayout.Y_AXIS));
                    insightPanel.setOpaque(false);
                    for (SmellExplainer.MetricInsight insight : insights) {
                        // Each line shows the insight title plus, when a usable project average
                        // exists, how many times that average its normalized value is.
                        String ctx = buildAvgContext(insight.metricKey(), insight.normalizedValue());
                        JLabel lbl = new JLabel("* " + insight.title() + ctx);
                        lbl.setFont(new Font("JetBrains Mono", Font.ITALIC, 9));
                        lbl.setForeground(tierColor);
                        // The implication is wrapped in html tags so the tooltip renders any
                        // markup it contains.
                        lbl.setToolTipText("<html>" + insight.implication() + "</html>");
                        insightPanel.add(wrap(lbl));
                    }
                    p.add(insightPanel);
                    p.add(Box.createVerticalStrut(4));
                }
            } catch (Exception ignored) {}
        } else if (!expertMode) {
            // User mode: plain 3-sentence paragraph — no jargon, no "Px" notation
            JTextArea whyLbl = new JTextArea(
                simpleWhatToExpect(c)
            );
            whyLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
            whyLbl.setForeground(TEXT_MUTE);
            whyLbl.setOpaque(false);
            whyLbl.setEditable(false);
            whyLbl.setFocusable(false);
            whyLbl.setLineWrap(true);
            whyLbl.setWrapStyleWord(true);
            whyLbl.setBorder(JBUI.Borders.empty(0, 0, 0, 0));
            whyLbl.setAlignmentX(LEFT_ALIGNMENT);
            p.add(whyLbl);
            p.add(Box.createVerticalStrut(6));
        }

        // Technical-only sections: charts + table (data, not explanation)
        if (expertMode) {
            // The chart always appears in expert mode, but the delta table appears only when the
            // candidate carries metric deltas.
            p.add(new PriorityBreakdownChart(c.priorityBreakdown, projectAvgs));
            p.add(Box.createVerticalStrut(4));
            if (c.metricDelta != null) {
                p.add(new MetricDeltaTable(c.metricDelta, projectAvgs));
                p.add(Box.createVerticalStrut(4));
            }
        }

        // Dependency chain
        if (!c.dependencies.isEmpty() || !c.dependents.isEmpty()) {
            // The bordered dependency box is added only when at least one of its two rows has
            // names, so it is never empty.
            p.add(buildDepChain());
        }

        // Bottom action row
        p.add(buildBottom());
        return p;
    }

    /** Plain-language explanation of what the refactoring will bring, per smell type. */
    private static String simpleWhatToExpect(RefactoringCandidate c) {
        // This switch expression has no default, so every smell-type constant needs a case here;
        // adding a smell type fails compilation until a sentence is added.
        return switch (c.smellType) {
            case GOD_CLASS    -> "This class has grown too large and does too many things at once. When you change it, many other parts of the code are likely to be affected. Splitting it up will make future changes faster and safer.";
            case FEATURE_ENVY -> "This class spends more time using data from other classes than its own. Moving the relevant methods closer to the data they need will reduce cross-class coupling and make the logic easier to follow.";
            case LONG_METHOD  -> "One or more methods in this class are difficult to read or test because they are too long. Breaking them into smaller, focused methods will improve clarity and make unit testing straightforward.";
        };
    }

    private JPanel buildExpandedTop(int rank) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);

        // Smell type chip + tier chip with tooltips
        JPanel badges = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        badges.setOpaque(false);
        // The smell chip uses the darker tier shade, which sets it apart from the tier chip in
        // full color beside it.
        JLabel smellChip = chip(c.smellType.displayName, tierColor.darker());
        smellChip.setToolTipText("<html><b>" + c.smellType.displayName + "</b><br/>" + c.smellType.description + "</html>");
        JLabel tierChip = chip(c.priorityBreakdown.tier.label, tierColor);
        tierChip.setToolTipText(ExpandableRow.tierTooltip(c.priorityBreakdown.tier));
        // The collapse hint is plain text; clicking it reaches the card's own listener, which
        // collapses the card.
        JLabel collapseHint = new JLabel("  [-] click to collapse");
        collapseHint.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        collapseHint.setForeground(TEXT_DIM);
        badges.add(smellChip);
        badges.add(tierChip);
        badges.add(collapseHint);
        p.add(badges, BorderLayout.WEST);

        return p;
    }

    // ── Dependency chain panel ────────────────────────────────────────────────

    private JPanel buildDepChain() {
        // The box holds at most two rows: prerequisites under "Blocked by" first, then dependents
        // under "Unblocks".
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setBorder(new CompoundBorder(
            new LineBorder(BORDER_C, 1, true),
            new EmptyBorder(3, 6, 3, 6)
        ));

        if (!c.dependencies.isEmpty()) {
            p.add(depLine("Blocked by:", c.dependencies));
        }
        if (!c.dependents.isEmpty()) {
            p.add(depLine("Unblocks: ", c.dependents));
        }
        return p;
    }

    private JPanel depLine(String label, Set<String> names) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        row.setOpaque(false);
        JLabel lbl = new JLabel(label);
        lbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 8));
        lbl.setForeground(TEXT_DIM);
        row.add(lbl);
        int shown = 0;
        for (String qn : names) {
            // At most three names are listed. On the fourth pass shown is already 3, so five names
            // give three links and then "+2 more". Which names appear follows the set's iteration
            // order.
            if (shown++ >= 3) { row.add(smallLabel("+" + (names.size() - 3) + " more")); break; }
            // This strips the package, so "com.a.Foo" becomes "Foo". A name without dots is used
            // as is, and the full name stays in the tooltip.
            String shortName = qn.contains(".") ? qn.substring(qn.lastIndexOf('.')+1) : qn;
            JLabel link = smallLabel(shortName);
            link.setForeground(new Color(0x58A6FF));
            link.setToolTipText(qn);
            row.add(link);
        }
        return row;
    }

    /**
     * Shared 8-point dim label for dependency names and the overflow count; the name labels are
     * recolored after creation.
     */
    private static JLabel smallLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("JetBrains Mono", Font.PLAIN, 8));
        l.setForeground(TEXT_DIM);
        return l;
    }

    // ── Bottom action row ─────────────────────────────────────────────────────

    private JPanel buildBottom() {
        // The action row shows the smell's refactoring strategy on the left, and the sequence
        // chip, build-risk chip and apply button on the right.
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.setBorder(JBUI.Borders.emptyTop(6));

        JLabel action = new JLabel("->  " + c.smellType.refactoringStrategy);
        action.setFont(new Font("JetBrains Mono", Font.ITALIC, 10));
        action.setForeground(new Color(0x4AC26B));

        // Right: sequence + risk + apply button
        JPanel rightControls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        rightControls.setOpaque(false);

        // The sequence number and build risk come from the sequencer's wrapper, not the candidate,
        // and the risk chip is colored by riskColor.
        JLabel seqChip = chip("Seq #" + sc.sequenceOrder, new Color(0x58A6FF));
        seqChip.setToolTipText(ExpandableRow.DCAS_TOOLTIP);
        JLabel riskChip = chip(sc.buildRisk.label, riskColor(sc.buildRisk));
        riskChip.setToolTipText(ExpandableRow.buildRiskTooltip(sc.buildRisk));

        // Apply Refactoring button — opens the class and launches the refactoring
        JButton applyBtn = new JButton("Apply Refactoring");
        applyBtn.setFont(new Font("JetBrains Mono", Font.BOLD, 9));
        applyBtn.setForeground(BG);
        applyBtn.setBackground(tierColor);
        applyBtn.setOpaque(true);
        applyBtn.setBorderPainted(false);
        applyBtn.setFocusPainted(false);
        applyBtn.setToolTipText("Open class and launch IntelliJ refactoring dialog");
        // The launch runs from the action listener; the extra mouse listener only marks the click
        // consumed, so the card's isConsumed check skips it.
        applyBtn.addActionListener(e -> RefactoringLauncher.launch(project, c));
        applyBtn.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { e.consume(); } // prevent card collapse
        });

        rightControls.add(seqChip);
        rightControls.add(riskChip);
        rightControls.add(applyBtn);

        row.add(action, BorderLayout.WEST);
        row.add(rightControls, BorderLayout.EAST);
        // The wrap keeps the row at its preferred width and left-aligned inside the body's
        // vertical BoxLayout.
        return wrap(row);
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private String buildAvgContext(String key, double normValue) {
        // Divides the normalized value by the project average for the key. Averages under 0.01,
        // including a missing key that defaults to 0.0, yield no text, which avoids a zero or tiny
        // divisor. Example: 0.8 over an average of 0.4 gives "  (2.0x avg)".
        double avg = projectAvgs.getOrDefault(key, 0.0);
        if (avg < 0.01) return "";
        return String.format("  (%.1fx avg)", normValue / avg);
    }

    /** Approximates a NormalizedVector from the candidate's raw feature vector. */
    private static NormalizedVector buildNormalizedApprox(RefactoringCandidate c) {
        // Reconstruct key fields from the featureVector (raw values)
        // using rough normalisation caps
        PriorityBreakdown bd = c.priorityBreakdown;
        // Only reached after buildExpandedView has checked featureVector for null. Raw metrics are
        // divided by fixed caps and clamped at 1.0: wmc 25 gives 25/50 = 0.5, while wmc 75 gives
        // 1.5, clamped to 1.0. lcom and cida pass through unscaled, breakdown scores are copied
        // in, and churn and volatility are only clamped. The argument order must match the
        // NormalizedVector constructor.
        FeatureVector fv = c.featureVector;
        return new NormalizedVector(
            fv,
            Math.min(1.0, fv.wmc / 50.0),
            Math.min(1.0, fv.cbo / 20.0),
            fv.lcom,
            Math.min(1.0, fv.rfc / 60.0),
            Math.min(1.0, fv.loc / 500.0),
            Math.min(1.0, fv.ccMax / 15.0),
            Math.min(1.0, fv.nom / 30.0),
            Math.min(1.0, fv.nof / 20.0),
            Math.min(1.0, fv.coa / 10.0),
            fv.cida,
            bd.structuralImpactScore,
            bd.evolutionaryScore,
            bd.evolutionaryScore,
            bd.complexityLevel,
            Math.min(1.0, fv.codeChurn),
            Math.min(1.0, fv.volatility)
        );
    }

    /**
     * Spaces around the text plus a small empty border pad the chip. setOpaque(true) is required,
     * or a JLabel does not paint its background color.
     */
    static JLabel chip(String text, Color bg) {
        JLabel l = new JLabel(" " + text + " ");
        l.setFont(new Font("JetBrains Mono", Font.BOLD, 9));
        l.setForeground(Color.WHITE);
        l.setBackground(bg);
        l.setOpaque(true);
        l.setBorder(new EmptyBorder(1, 4, 1, 4));
        return l;
    }

    /**
     * A zero-gap left FlowLayout keeps the child at its preferred size and left-aligned when a
     * BoxLayout stretches the wrapper.
     */
    private static JPanel wrap(JComponent c) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.setOpaque(false);
        p.add(c);
        return p;
    }

    /**
     * The four tiers run from red for CRITICAL to green for LOW; the exhaustive switch means a new
     * tier constant needs a color here.
     */
    static Color tierColor(PriorityTier tier) {
        return switch (tier) {
            case CRITICAL -> new Color(0xF85149);
            case HIGH     -> new Color(0xF0883E);
            case MEDIUM   -> new Color(0xE3B341);
            case LOW      -> new Color(0x4AC26B);
        };
    }

    /**
     * Build risk reuses the same four colors in the opposite order, SAFE green through HIGH red,
     * matching the tier scale's red-for-worst convention.
     */
    static Color riskColor(DCASSequencer.BuildRisk risk) {
        return switch (risk) {
            case SAFE   -> new Color(0x4AC26B);
            case LOW    -> new Color(0xE3B341);
            case MEDIUM -> new Color(0xF0883E);
            case HIGH   -> new Color(0xF85149);
        };
    }
}
