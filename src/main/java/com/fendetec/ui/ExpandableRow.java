/*
 * Builds one collapsible dashboard row for a sequenced refactoring candidate: a header that is
 * always visible, plus a detail panel that is built up front but stays hidden until the row is
 * expanded. The constructor builds both parts once, so the render context's expert mode, read at
 * that moment, decides which controls and sections exist. Clicks never change stored state here;
 * they hand the item key to the context callbacks (dismiss, restore, review, unreview) or a
 * qualified name to the sprint and navigation callbacks. A single review flag is shared by the
 * header's review button and by expansion, which marks an item reviewed the first time it opens.
 * The package-visible static helpers supply the summary text, strategy text and tier tooltips.
 */
package com.fendetec.ui;

import com.fendetec.actions.RefactoringLauncher;
import com.fendetec.engine.DCASSequencer;
import com.fendetec.engine.SmellExplainer;
import com.fendetec.model.FeatureVector;
import com.fendetec.model.MetricDelta;
import com.fendetec.model.NormalizedVector;
import com.fendetec.model.PriorityBreakdown;
import com.fendetec.model.PriorityTier;
import com.fendetec.model.RefactoringCandidate;
import com.fendetec.model.SmellType;
import com.fendetec.services.ScanHistoryStore;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

/**
 * An expandable row for a refactoring candidate.
 * Shows compact header (class + tier), expands to reveal the detailed explanation.
 */
class ExpandableRow extends JPanel {

    /**
     * Sequencing result for this row; only its sequence order and its candidate are read, and the
     * candidate is cached in c.
     */
    private final DCASSequencer.SequencedCandidate sc;
    private final RefactoringCandidate c;
    private final Project project;
    /**
     * Project averages keyed by "wmc", "cbo", "lcom" and "rfc" for the metric-delta cells, and by
     * "expertScore" and "hotspotScore" for the score bars; any missing key counts as 0.
     */
    private final Map<String, Double> projectAvgs;
    /**
     * Receives the candidate's qualified name and the checkbox's new selected state; it is fired
     * only from the expert-mode sprint checkbox.
     */
    private final BiConsumer<String, Boolean> onSprintToggled;
    /**
     * Receives the full qualified name of a clicked prerequisite or dependent link, never the
     * shortened label shown on the button.
     */
    private final Consumer<String> onNavigate;
    /**
     * Supplies expertMode and the dismiss, restore, review and unreview callbacks; each of those
     * callbacks is given itemKey.
     */
    private final DashboardPanel.RenderContext ctx;
    /**
     * Key passed to every context callback; the sprint toggle uses the candidate's qualified name
     * instead.
     */
    private final String itemKey;

    /**
     * Built once by buildDetail in the constructor and only shown or hidden after that;
     * toggleExpand never rebuilds it.
     */
    private final JPanel detailPanel = new JPanel();
    private boolean expanded = false;
    /**
     * The only review state in the row, read and flipped by both the header toggle and
     * toggleExpand so that the two stay in step.
     */
    private boolean localReviewed;
    /** The header's review toggle; null for dismissed items, which have none. */
    private JButton reviewToggle;

    // ── Tooltip strings (displayed via HTML for wrapping / readability) ───────
    static final String DCAS_TOOLTIP =
            "<html><b>DCAS Sequence Order</b><br/>" +
            "Recommended fix order from Dependency-aware Candidate Assessment &amp; Sequencing<br/>" +
            "(Maini, Kaur &amp; Kaur, 2024).<br/><br/>" +
            "<b>Two-tier process:</b><br/>" +
            "1. Candidates ranked by WMCA priority (Ptotal, highest first).<br/>" +
            "2. Topological adjustment — provider classes are placed before consumer classes<br/>" +
            "&nbsp;&nbsp;&nbsp;to minimise ripple effects when refactoring.<br/><br/>" +
            "<i>CAUTION: DCAS does <b>not</b> guarantee zero build breakage.<br/>" +
            "Run your full test suite after each refactoring step.</i></html>";

    /**
     * Only the label and description come from the risk value; the threshold line is fixed text,
     * so it has to be edited by hand if the risk bands change.
     */
    static String buildRiskTooltip(DCASSequencer.BuildRisk risk) {
        return "<html><b>Build Risk: " + risk.label + "</b><br/>" +
               risk.description + "<br/><br/>" +
               "<b>Thresholds (dependent class count):</b><br/>" +
               "SAFE = 0 &nbsp; LOW = 1–2 &nbsp; MEDIUM = 3–5 &nbsp; HIGH &gt; 5</html>";
    }

    // ── Constructor ───────────────────────────────────────────────────────────

    ExpandableRow(DCASSequencer.SequencedCandidate sc, Project project,
                  ScanHistoryStore.TrendStatus trend,
                  Map<String, Double> projectAvgs,
                  boolean initiallyInSprint,
                  BiConsumer<String, Boolean> onSprintToggled,
                  Consumer<String> onNavigate,
                  DashboardPanel.RenderContext ctx,
                  String itemKey,
                  boolean reviewed,
                  boolean dismissed) {
        // BorderLayout keeps the header in NORTH at its preferred height and lets the detail panel
        // fill CENTER when it is visible.
        super(new BorderLayout());
        // Every field is assigned before buildHeader and buildDetail run, because both of them
        // read c, ctx, itemKey and localReviewed.
        this.sc = sc;
        this.c = sc.candidate;
        this.project = project;
        this.projectAvgs = projectAvgs;
        this.onSprintToggled = onSprintToggled;
        this.onNavigate = onNavigate;
        this.ctx = ctx;
        this.itemKey = itemKey;
        this.localReviewed = reviewed;

        setOpaque(false);
        // An unbounded maximum size lets a vertical BoxLayout parent stretch the row to the full
        // available width.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        setBorder(JBUI.Borders.empty(1, 0));
        if (reviewed) setOpacity(0.75f);
        // The header goes in first so that its review toggle exists before any expansion can try
        // to update it.
        add(buildHeader(trend, initiallyInSprint, dismissed), BorderLayout.NORTH);

        detailPanel.setLayout(new BoxLayout(detailPanel, BoxLayout.Y_AXIS));
        detailPanel.setOpaque(false);
        // The detail panel starts hidden, so a new row is always collapsed, matching expanded =
        // false.
        detailPanel.setVisible(false);
        buildDetail();
        add(detailPanel, BorderLayout.CENTER);
    }

    // Currently a no-op: rows are not visually faded.
    private void setOpacity(float alpha) {
    }

    // ── Header row (always visible) ───────────────────────────────────────────

    private JPanel buildHeader(ScanHistoryStore.TrendStatus trend, boolean inSprint, boolean dismissed) {
        // Simple mode is any non-expert rendering; it hides the sprint checkbox, the sequence
        // number and the trend chip, and it shortens the summary text.
        final boolean simple = !ctx.expertMode;
        // Dismissed rows get a fixed grey outline; active rows take the tier colour, which is
        // reused below for the tier chip and the View button background.
        Color lineColor = dismissed
                ? new Color(0x484F58)
                : RecommendationCard.tierColor(c.priorityBreakdown.tier);

        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.setBorder(new CompoundBorder(
                new LineBorder(lineColor, 1, true),
                new EmptyBorder(6, 10, 6, 10)));
        // The hand cursor signals that a click anywhere on the header that reaches the row
        // listener expands or collapses the details.
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (dismissed) row.setToolTipText("Dismissed (Won't Fix). Show via Filters > Show dismissed.");

        JPanel infoCol = new JPanel();
        infoCol.setLayout(new BoxLayout(infoCol, BoxLayout.Y_AXIS));
        infoCol.setOpaque(false);

        // Top row: [checkbox + DCAS#] [className] ... [chips/buttons on right]
        JPanel topRow = new JPanel(new BorderLayout(4, 0));
        topRow.setOpaque(false);

        JPanel nameLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        nameLeft.setOpaque(false);

        // In simple mode: no DCAS sequence number, no sprint checkbox
        if (!simple) {
            JCheckBox cb = new JCheckBox();
            cb.setOpaque(false);
            cb.setSelected(inSprint);
            cb.setToolTipText("Add to Sprint Plan");
            // Reports the qualified name rather than itemKey, together with the checkbox state
            // read after Swing has already flipped it.
            cb.addActionListener(e -> onSprintToggled.accept(c.qualifiedName, cb.isSelected()));
            nameLeft.add(cb);

            // Shows the position assigned by the sequencer, for example "#3" for the third item in
            // fix order.
            JLabel seq = new JLabel("#" + sc.sequenceOrder);
            seq.setFont(new Font("JetBrains Mono", Font.BOLD, 11));
            seq.setForeground(dismissed ? new Color(0x484F58) : new Color(0x58A6FF));
            seq.setToolTipText(DCAS_TOOLTIP);
            nameLeft.add(seq);
        }

        JLabel cls = new JLabel(c.className + (dismissed ? "  [dismissed]" : ""));
        cls.setFont(new Font("JetBrains Mono", Font.BOLD, 12));
        cls.setForeground(dismissed ? new Color(0x6E7681) : new Color(0xE6EDF3));
        cls.setToolTipText(c.qualifiedName);
        // The class label gets its own expand listener, because once a component has a mouse
        // listener, Swing delivers the click to it and not to the row underneath.
        cls.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { toggleExpand(); }
        });
        nameLeft.add(cls);

        // Right side: tier chip + action buttons
        JPanel ctrlRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        ctrlRight.setOpaque(false);

        // Tier chip — always visible in both modes
        JLabel tierChip = RecommendationCard.chip(c.priorityBreakdown.tier.label, lineColor);
        tierChip.setToolTipText(tierTooltip(c.priorityBreakdown.tier));
        ctrlRight.add(tierChip);

        // Trend chip — only in expert mode
        if (!simple) {
            // trendChip returns null for RECURRING, so no chip is added in that case.
            JLabel trendLbl = trendChip(trend);
            if (trendLbl != null) ctrlRight.add(trendLbl);
        }

        // [Restore] for dismissed items, or [X] + [View] for active items
        if (dismissed) {
            JButton restoreBtn = new JButton("Restore");
            restoreBtn.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
            restoreBtn.setForeground(new Color(0x58A6FF));
            restoreBtn.setBackground(new Color(0x161B22));
            restoreBtn.setBorderPainted(false);
            restoreBtn.setFocusPainted(false);
            restoreBtn.setMargin(new Insets(1, 4, 1, 4));
            restoreBtn.setToolTipText("Restore this item — remove from dismissed list");
            // Restoring only hands itemKey to the context; removing the row or redrawing it is
            // left to whatever the callback does.
            restoreBtn.addActionListener(e -> ctx.onRestored.accept(itemKey));
            // Consuming the click ensures that, should the event reach the row listener, its
            // isConsumed check skips the toggle; the same pattern is used for every header button.
            restoreBtn.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { e.consume(); }
            });
            ctrlRight.add(restoreBtn);
        } else {
            // [X] dismiss / won't-fix button
            JButton dismissBtn = new JButton("×");
            dismissBtn.setFont(new Font("JetBrains Mono", Font.BOLD, 11));
            dismissBtn.setForeground(new Color(0x0D1117));
            dismissBtn.setBackground(new Color(0xC0404A));
            dismissBtn.setOpaque(true);
            dismissBtn.setBorderPainted(false);
            dismissBtn.setFocusPainted(false);
            dismissBtn.setPreferredSize(new Dimension(22, 18));
            dismissBtn.setToolTipText("<html><b>Won't Fix</b> — dismiss this item.<br/>Restore via Filters > Show dismissed.</html>");
            // Dismissing only reports itemKey to the context; this row does not change itself in
            // response.
            dismissBtn.addActionListener(e -> ctx.onDismissed.accept(itemKey));
            dismissBtn.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { e.consume(); }
            });
            ctrlRight.add(dismissBtn);

            // [View] — jumps to the class in the editor
            JButton viewBtn = new JButton("View");
            viewBtn.setFont(new Font("JetBrains Mono", Font.BOLD, 9));
            viewBtn.setForeground(new Color(0x0D1117));
            viewBtn.setBackground(lineColor);
            viewBtn.setOpaque(true);
            viewBtn.setBorderPainted(false);
            viewBtn.setFocusPainted(false);
            viewBtn.setPreferredSize(new Dimension(36, 18));
            viewBtn.setToolTipText("Jump to this class in the editor");
            viewBtn.addActionListener(e -> {
                // The candidate's file path is resolved through the local file system; if no file
                // is found, the click does nothing and shows no message.
                VirtualFile vf = LocalFileSystem.getInstance().findFileByPath(c.filePath);
                if (vf != null) {
                    new OpenFileDescriptor(project, vf).navigate(true);
                }
            });
            viewBtn.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { e.consume(); }
            });
            ctrlRight.add(viewBtn);
        }

        topRow.add(nameLeft, BorderLayout.WEST);
        topRow.add(ctrlRight, BorderLayout.EAST);
        infoCol.add(topRow);

        // Short impact line always shown
        String summaryText = generateImpactSummary(c, simple);
        JTextArea summaryArea = new JTextArea(summaryText);
        summaryArea.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        summaryArea.setForeground(new Color(0xA6ADC8));
        summaryArea.setOpaque(false);
        summaryArea.setEditable(false);
        summaryArea.setFocusable(false);
        summaryArea.setLineWrap(true);
        summaryArea.setWrapStyleWord(true);
        summaryArea.setBorder(JBUI.Borders.empty(2, 0, 0, 0));
        summaryArea.setAlignmentX(LEFT_ALIGNMENT);
        infoCol.add(summaryArea);

        // [Mark reviewed] toggle button — skipped for dismissed items
        if (!dismissed) {
            JPanel reviewRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
            reviewRow.setOpaque(false);
            // The initial label, colour and tooltip mirror localReviewed, which comes from the
            // constructor's reviewed argument.
            reviewToggle = new JButton(localReviewed ? "[reviewed] ✓" : "Mark reviewed");
            reviewToggle.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
            reviewToggle.setForeground(localReviewed ? new Color(0x4AC26B) : new Color(0x6E7681));
            reviewToggle.setBackground(new Color(0x161B22));
            reviewToggle.setBorderPainted(false);
            reviewToggle.setFocusPainted(false);
            reviewToggle.setMargin(new Insets(1, 4, 1, 4));
            reviewToggle.setToolTipText(localReviewed ? "Click to unreview" : "Mark this item as reviewed");
            // The flag is flipped first, and its new value then decides which callback runs, so
            // every click fires exactly one of onReviewed or onUnreviewed.
            reviewToggle.addActionListener(e -> {
                localReviewed = !localReviewed;
                if (localReviewed) {
                    ctx.onReviewed.accept(itemKey);
                    reviewToggle.setText("[reviewed] ✓");
                    reviewToggle.setForeground(new Color(0x4AC26B));
                    reviewToggle.setToolTipText("Click to unreview");
                } else {
                    ctx.onUnreviewed.accept(itemKey);
                    reviewToggle.setText("Mark reviewed");
                    reviewToggle.setForeground(new Color(0x6E7681));
                    reviewToggle.setToolTipText("Mark this item as reviewed");
                }
            });
            reviewToggle.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { e.consume(); }
            });
            reviewRow.add(reviewToggle);
            infoCol.add(reviewRow);
        }

        row.add(infoCol, BorderLayout.CENTER);

        // The row listener expands only on clicks that no child has consumed.
        row.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (!e.isConsumed()) toggleExpand();
            }
        });

        return row;
    }

    // ── Expandable detail panel ───────────────────────────────────────────────

    private void buildDetail() {
        // Runs once during construction, so expertMode is fixed at that point; a mode change only
        // shows up in a newly built row.
        detailPanel.setBorder(new EmptyBorder(8, 10, 10, 10));

        // Section: WHAT'S WRONG
        detailPanel.add(sectionLabel("WHAT'S WRONG"));
        // The description is shown in both modes; the expert bullets and the scoring section are
        // appended only when expertMode is set.
        JTextArea descLabel = new JTextArea(c.smellType.description);
        descLabel.setFont(new Font("JetBrains Mono", Font.PLAIN, 11));
        descLabel.setForeground(new Color(0x8B949E));
        descLabel.setOpaque(false);
        descLabel.setEditable(false);
        descLabel.setFocusable(false);
        descLabel.setLineWrap(true);
        descLabel.setWrapStyleWord(true);
        descLabel.setBorder(JBUI.Borders.empty(2, 4, 4, 4));
        descLabel.setAlignmentX(LEFT_ALIGNMENT);
        detailPanel.add(descLabel);

        // Expert: show SmellExplainer insights
        if (ctx.expertMode) {
            // No stored normalized vector is read here; an approximation is rebuilt from the raw
            // features so that the explainer can rank insights.
            NormalizedVector nv = approxNv(c);
            // Asks for at most three insights; each one becomes a wrapped bullet showing its title
            // and its implication.
            List<SmellExplainer.MetricInsight> insights = SmellExplainer.topInsights(nv, 3);
            for (SmellExplainer.MetricInsight ins : insights) {
                JTextArea bullet = new JTextArea("* " + ins.title() + " -- " + ins.implication());
                bullet.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
                bullet.setForeground(new Color(0xE6EDF3));
                bullet.setOpaque(false);
                bullet.setEditable(false);
                bullet.setFocusable(false);
                bullet.setLineWrap(true);
                bullet.setWrapStyleWord(true);
                bullet.setBorder(JBUI.Borders.emptyLeft(4));
                bullet.setAlignmentX(LEFT_ALIGNMENT);
                detailPanel.add(bullet);
            }
        }

        detailPanel.add(Box.createVerticalStrut(8));

        // Expert-only: PRIORITY BREAKDOWN panel (WMCA scoring detail, behind toggle)
        if (ctx.expertMode) {
            JPanel scoringPanel = new JPanel();
            scoringPanel.setLayout(new BoxLayout(scoringPanel, BoxLayout.Y_AXIS));
            scoringPanel.setOpaque(false);
            // The scoring section starts hidden even in expert mode, and only the toggle button
            // created below can reveal it.
            scoringPanel.setVisible(false);

            scoringPanel.add(sectionLabel("PRIORITY BREAKDOWN  (WMCA)"));
            // The context text compares the normalized score with the project average under
            // "expertScore", for example "(2.4× avg)"; it is empty when that average is below
            // 0.01.
            scoringPanel.add(contextBar("Structural Impact (En)", c.priorityBreakdown.structuralImpactScore,
                    new Color(0x58A6FF),
                    "<html><b>En -- Strategic Importance</b><br/>"
                    + "Dependency-graph centrality: incoming + outgoing edges in the architecture.<br/>"
                    + "High centrality = fixing this class improves a larger part of the system.</html>",
                    metricContext("expertScore", c.priorityBreakdown.structuralImpactScore)));
            scoringPanel.add(contextBar("Evolutionary Risk (CMn)", c.priorityBreakdown.evolutionaryScore,
                    new Color(0xBC8CFF),
                    "<html><b>CMn -- Code Evolution</b><br/>"
                    + "Number of historical modifications extracted via JGit repository mining.<br/>"
                    + "High CMn = high volatility, likely accumulating technical debt faster.</html>",
                    metricContext("hotspotScore", c.priorityBreakdown.evolutionaryScore)));
            scoringPanel.add(contextBar("Criticality Level (CLn)", c.priorityBreakdown.complexityLevel,
                    new Color(0xF0883E),
                    "<html><b>CLn -- Criticality Level</b><br/>"
                    + "Aggregated severity of the detected smell as reported by the MoE detection ensemble.<br/>"
                    + "High CLn ensures critical structural issues are prioritised over minor stylistic ones.</html>",
                    ""));
            // The bar length comes from the breakdown's confidence score, while the trailing text
            // formats the candidate's own confidenceScore, for example 0.82 gives "82%".
            scoringPanel.add(contextBar("MoE Confidence (CS)", c.priorityBreakdown.confidenceScore,
                    new Color(0x4AC26B),
                    "<html><b>CS -- Confidence Score</b><br/>"
                    + "Probabilistic output from the Mixture-of-Experts gating network.<br/>"
                    + "Low confidence = verify manually before refactoring.</html>",
                    String.format("%.0f%%", c.confidenceScore * 100)));
            // The bar shows the plain mean of two breakdown parts, for example ROI 0.6 and delta
            // score 0.4 give 0.5, drawn as a half-full bar labelled "50%".
            scoringPanel.add(contextBar("Refactor ROI (Dn + SRn)",
                    (c.priorityBreakdown.refactoringROI + c.priorityBreakdown.metricDeltaScore) / 2.0,
                    new Color(0xE3B341),
                    "<html><b>w1*SRn + w2*Dn -- Security Risk &amp; Structural Improvement</b><br/>"
                    + "SRn quantifies information-hiding violations (COA + CIDA metrics).<br/>"
                    + "Dn represents projected refactoring ROI: predicted improvements in delta LOC, delta CC, delta CBO, delta LCOM.</html>",
                    ""));

            // Tier + total score label
            JLabel total = new JLabel(
                    String.format("  Ptotal = %.4f  ·  %s", c.priorityBreakdown.total, c.priorityBreakdown.tier.label));
            total.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
            total.setForeground(RecommendationCard.tierColor(c.priorityBreakdown.tier));
            scoringPanel.add(total);

            scoringPanel.add(Box.createVerticalStrut(6));

            // The metric-delta grid is added only when the candidate carries a MetricDelta,
            // because buildMetricDeltaWithContext reads its fields without a null check.
            if (c.metricDelta != null) {
                scoringPanel.add(sectionLabel("EXPECTED METRIC IMPROVEMENT"));
                scoringPanel.add(buildMetricDeltaWithContext());
                scoringPanel.add(Box.createVerticalStrut(6));
            }

            JButton scoringToggle = new JButton("See scoring details [+]");
            scoringToggle.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
            scoringToggle.setForeground(new Color(0x6E7681));
            scoringToggle.setBackground(new Color(0x161B22));
            scoringToggle.setBorderPainted(true);
            scoringToggle.setFocusPainted(false);
            scoringToggle.setHorizontalAlignment(SwingConstants.LEFT);
            scoringToggle.setToolTipText("Show WMCA priority score breakdown (Expert mode)");
            // Visibility is read before it is flipped, so the label describes the new state: "Hide
            // details [-]" after opening and "See scoring details [+]" after closing.
            scoringToggle.addActionListener(e -> {
                boolean showing = scoringPanel.isVisible();
                scoringPanel.setVisible(!showing);
                scoringToggle.setText(showing ? "See scoring details [+]" : "Hide details [-]");
                revalidate();
                repaint();
                // Every ancestor is revalidated so that enclosing panels and scroll areas
                // recompute their height after the section grows or shrinks.
                for (var p = getParent(); p != null; p = p.getParent()) p.revalidate();
            });
            detailPanel.add(scoringToggle);
            detailPanel.add(scoringPanel);
            detailPanel.add(Box.createVerticalStrut(8));
        }

        // Section: WHAT TO DO
        detailPanel.add(sectionLabel("WHAT TO DO"));
        // Both this heading and the paragraph below come from the smell type, so every candidate
        // with the same smell shows the same advice.
        JLabel strategy = new JLabel("->  " + c.smellType.refactoringStrategy);
        strategy.setFont(new Font("JetBrains Mono", Font.BOLD, 12));
        strategy.setForeground(new Color(0x4AC26B));
        strategy.setBorder(JBUI.Borders.empty(2, 4, 0, 0));
        strategy.setAlignmentX(LEFT_ALIGNMENT);
        strategy.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        detailPanel.add(strategy);

        JTextArea stratDesc = new JTextArea(strategyDescription(c.smellType));
        stratDesc.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        stratDesc.setForeground(new Color(0x8B949E));
        stratDesc.setOpaque(false);
        stratDesc.setEditable(false);
        stratDesc.setFocusable(false);
        stratDesc.setLineWrap(true);
        stratDesc.setWrapStyleWord(true);
        stratDesc.setBorder(JBUI.Borders.empty(2, 4, 6, 4));
        stratDesc.setAlignmentX(LEFT_ALIGNMENT);
        detailPanel.add(stratDesc);

        // Dependency note (if any)
        if (!c.dependencies.isEmpty()) {
            JPanel depNote = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            depNote.setOpaque(false);
            JLabel depIcon = new JLabel("(!)");
            depIcon.setFont(new Font("JetBrains Mono", Font.BOLD, 9));
            depIcon.setForeground(new Color(0xF0883E));
            JLabel depLabel = new JLabel("Fix order: address prerequisites first \u2014");
            depLabel.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
            depLabel.setForeground(new Color(0x6E7681));
            depLabel.setToolTipText("DCAS has identified classes that must be refactored before this one.");
            depNote.add(depIcon);
            depNote.add(depLabel);
            for (String dep : c.dependencies) {
                // A name without a dot is shown whole; a name ending in a dot would produce an
                // empty label.
                String shortName = dep.contains(".") ? dep.substring(dep.lastIndexOf('.') + 1) : dep;
                JButton link = new JButton(shortName);
                link.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
                link.setForeground(new Color(0x58A6FF));
                link.setBorderPainted(false);
                link.setContentAreaFilled(false);
                link.setFocusPainted(false);
                link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                link.setToolTipText(dep);
                link.addActionListener(ev -> onNavigate.accept(dep));
                depNote.add(link);
            }
            detailPanel.add(depNote);
        }

        // The dependents reuse the shared link-row helper, so their links also navigate by full
        // qualified name.
        if (!c.dependents.isEmpty()) {
            detailPanel.add(depChainRow("Fixing this unblocks:", c.dependents));
        }

        detailPanel.add(Box.createVerticalStrut(6));

        // Action buttons row
        JPanel actionRow = new JPanel(new BorderLayout());
        actionRow.setOpaque(false);

        JButton viewBtn = new JButton("View File");
        viewBtn.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        viewBtn.setForeground(new Color(0xE6EDF3));
        viewBtn.setBackground(new Color(0x21262D));
        viewBtn.setOpaque(true);
        viewBtn.setBorderPainted(false);
        viewBtn.setFocusPainted(false);
        viewBtn.setToolTipText("Jump to this class in the editor without launching a refactoring dialog");
        // Does the same lookup as the header's View button and fails silently in the same way when
        // the file is missing.
        viewBtn.addActionListener(e -> {
            VirtualFile vf = LocalFileSystem.getInstance().findFileByPath(c.filePath);
            if (vf != null) {
                new OpenFileDescriptor(project, vf).navigate(true);
            }
        });

        JButton applyFull = new JButton("Apply Refactoring");
        applyFull.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        applyFull.setForeground(new Color(0x0D1117));
        applyFull.setBackground(RecommendationCard.tierColor(c.priorityBreakdown.tier));
        applyFull.setOpaque(true);
        applyFull.setBorderPainted(false);
        applyFull.setFocusPainted(false);
        applyFull.setToolTipText("Open the class in the editor and launch IntelliJ's refactoring dialog");
        // The whole candidate is handed to the launcher, which decides how to open the class and
        // which refactoring to start.
        applyFull.addActionListener(e -> RefactoringLauncher.launch(project, c));

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btnRow.setOpaque(false);
        btnRow.add(viewBtn);
        btnRow.add(applyFull);
        actionRow.add(btnRow, BorderLayout.EAST);

        detailPanel.add(actionRow);
    }

    /** Shows "label  [ClassA] [ClassB]" as a clickable horizontal row. */
    private JPanel depChainRow(String label, Set<String> qualifiedNames) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        p.setOpaque(false);
        JLabel lbl = new JLabel(label);
        lbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        lbl.setForeground(new Color(0x6E7681));
        p.add(lbl);
        for (String qn : qualifiedNames) {
            String shortName = qn.contains(".") ? qn.substring(qn.lastIndexOf('.') + 1) : qn;
            JButton link = new JButton(shortName);
            link.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
            link.setForeground(new Color(0x58A6FF));
            link.setBorderPainted(false);
            link.setContentAreaFilled(false);
            link.setFocusPainted(false);
            link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            link.setToolTipText(qn);
            link.addActionListener(e -> onNavigate.accept(qn));
            p.add(link);
        }
        return p;
    }

    // ── Helper: context bar as real JComponent ────────────────────────────────

    /**
     * Renders "Label              [====   ] 68%  (2.3x avg)" using real Swing components.
     * The {@code context} string is appended after the percentage in the bar colour.
     */
    private static JPanel contextBar(String label, double value, Color color,
                                     String tooltip, String context) {
        // The maximum height is capped at 14 so that a vertical BoxLayout cannot stretch the bar
        // row taller.
        JPanel row = new JPanel(new BorderLayout(4, 0));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 14));
        if (tooltip != null && !tooltip.isEmpty()) row.setToolTipText(tooltip);

        // The label is padded to 24 characters and given a fixed 160-pixel preferred width, so the
        // bars in consecutive rows line up.
        JLabel lbl = new JLabel(String.format("%-24s", label));
        lbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        lbl.setForeground(new Color(0x6E7681));
        lbl.setPreferredSize(new Dimension(160, 12));

        // Only the drawn fill is clamped to the range 0 to 1; the percentage text uses the raw
        // value, so 1.2 draws a full bar but reads "120%".
        final double clamped = Math.max(0, Math.min(1, value));
        JComponent bar = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                // Drawing uses a copy of the Graphics context, so the antialiasing hint and the
                // colour changes do not leak to other painting; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(0x30363D));
                g2.fillRoundRect(0, 1, getWidth(), getHeight() - 2, 4, 4);
                // The fill width is truncated toward zero, for example a width of 200 and a value
                // of 0.68 give 136 pixels; a zero width skips the fill entirely.
                int fill = (int) (getWidth() * clamped);
                if (fill > 0) {
                    g2.setColor(color);
                    g2.fillRoundRect(0, 1, fill, getHeight() - 2, 4, 4);
                }
                g2.dispose();
            }
        };
        bar.setOpaque(false);

        String pctStr = String.format("%.0f%%", value * 100);
        // context must not be null, because isEmpty is called on it directly; callers pass "" when
        // they have no extra text.
        JLabel pctLbl = new JLabel(context.isEmpty()
                ? pctStr
                : pctStr + "  " + context);
        pctLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        pctLbl.setForeground(color);
        pctLbl.setPreferredSize(new Dimension(130, 12));
        pctLbl.setHorizontalAlignment(SwingConstants.LEFT);

        row.add(lbl, BorderLayout.WEST);
        row.add(bar, BorderLayout.CENTER);
        row.add(pctLbl, BorderLayout.EAST);
        return row;
    }

    /**
     * Shows four before-and-after cells side by side in one row of four columns; the caller adds
     * this panel only when metricDelta is present.
     */
    private JPanel buildMetricDeltaWithContext() {
        MetricDelta d = c.metricDelta;
        JPanel p = new JPanel(new GridLayout(1, 4, 6, 0));
        p.setOpaque(false);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        // Project averages are truncated to int, for example 12.9 is shown as 12, and a missing
        // key shows 0.
        p.add(deltaCell("WMC",  d.wmcBefore,  d.wmcAfter,  projectAvgs.getOrDefault("wmc",  0.0).intValue(),  "",  "Weighted Methods per Class — total complexity of all methods."));
        p.add(deltaCell("CBO",  d.cboBefore,  d.cboAfter,  projectAvgs.getOrDefault("cbo",  0.0).intValue(),  "",  "Coupling Between Objects — number of classes this one depends on."));
        // LCOM values are fractions, so they are scaled by 100 and truncated and given a "%"
        // suffix, for example 0.734 becomes 73%.
        p.add(deltaCell("LCOM", (int)(d.lcomBefore*100), (int)(d.lcomAfter*100), (int)(projectAvgs.getOrDefault("lcom", 0.0)*100), "%", "Lack of Cohesion in Methods — how unrelated the class's methods are."));
        p.add(deltaCell("RFC",  d.rfcBefore,  d.rfcAfter,  projectAvgs.getOrDefault("rfc",  0.0).intValue(),  "",  "Response For a Class — number of methods callable from this class."));
        return p;
    }

    private JPanel deltaCell(String name, int before, int after, int avg, String suffix, String tooltip) {
        // Lower is treated as better for all four metrics: a drop is green, no change is grey, and
        // a rise is red.
        boolean improved = after < before;
        Color color = improved ? new Color(0x4AC26B)
                : after == before ? new Color(0x6E7681)
                : new Color(0xF85149);
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setBorder(new CompoundBorder(
                new LineBorder(new Color(0x30363D), 1, true),
                new EmptyBorder(2, 4, 2, 4)));
        p.setToolTipText("<html><b>" + name + "</b><br/>" + tooltip
                + "<br/><br/>Before: " + before + suffix
                + "<br/>After: "  + after  + suffix
                + "<br/>Project avg: " + avg + suffix + "</html>");

        JLabel nameLbl = new JLabel(name);
        nameLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 8));
        nameLbl.setForeground(new Color(0x6E7681));
        nameLbl.setHorizontalAlignment(SwingConstants.CENTER);

        // The cell shows the change compactly, for example "12->8", or "73%->41%" for LCOM.
        JLabel valLbl = new JLabel(before + suffix + "->" + after + suffix);
        valLbl.setFont(new Font("JetBrains Mono", Font.BOLD, 8));
        valLbl.setForeground(color);
        valLbl.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel avgLbl = new JLabel("avg: " + avg + suffix);
        avgLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 7));
        avgLbl.setForeground(new Color(0x484F58));
        avgLbl.setHorizontalAlignment(SwingConstants.CENTER);

        p.add(nameLbl, BorderLayout.NORTH);
        p.add(valLbl,  BorderLayout.CENTER);
        p.add(avgLbl,  BorderLayout.SOUTH);
        return p;
    }

    // ── Expand / collapse ─────────────────────────────────────────────────────

    private void toggleExpand() {
        // Each call flips the expanded flag and the detail panel's visibility together, so the two
        // always agree.
        expanded = !expanded;
        detailPanel.setVisible(expanded);
        // Expanding counts as reviewing. It fires onReviewed at most once while unreviewed;
        // collapsing does not unreview. This shares localReviewed with the header's review toggle,
        // which is switched to its reviewed look so that its next click unreviews.
        if (expanded && !localReviewed) {
            localReviewed = true;
            ctx.onReviewed.accept(itemKey);
            if (reviewToggle != null) {
                reviewToggle.setText("[reviewed] ✓");
                reviewToggle.setForeground(new Color(0x4AC26B));
                reviewToggle.setToolTipText("Click to unreview");
            }
        }
        revalidate();
        repaint();
        // Walk up to the panel and tell it to re-layout
        for (Container parent = getParent(); parent != null; parent = parent.getParent()) {
            parent.revalidate();
        }
    }

    /** Flashes the row background briefly. */
    void flash() {
        // The row is made opaque only so that the grey background gets painted.
        setBackground(new Color(0x484F58));
        setOpaque(true);
        // A one-shot Swing timer fires on the event thread after 300 ms and makes the row
        // transparent again; the background colour stays set but is no longer painted.
        Timer t = new Timer(300, e -> {
            setOpaque(false);
            repaint();
        });
        t.setRepeats(false);
        t.start();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Returns a short suffix showing how this metric compares to the project average. */
    private String metricContext(String key, double normValue) {
        // Divides the normalized score by the project average, for example 0.6 / 0.25 gives "(2.4×
        // avg)"; averages below 0.01, including a missing key, return "" so no division by a
        // near-zero value happens.
        double avg = projectAvgs.getOrDefault(key, 0.0);
        if (avg < 0.01) return "";
        return String.format("(%.1f\u00D7 avg)", normValue / avg);
    }

    private static JLabel sectionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("JetBrains Mono", Font.BOLD, 11));
        l.setForeground(new Color(0x39C5CF));
        l.setAlignmentX(LEFT_ALIGNMENT);
        // The maximum height is capped at the preferred height plus 4 so that BoxLayout does not
        // stretch the heading; the matte border draws a one-pixel underline.
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, l.getPreferredSize().height + 4));
        l.setBorder(new MatteBorder(0, 0, 1, 0, new Color(0x30363D)));
        return l;
    }

    /**
     * Each raw count is divided by a fixed divisor and capped at 1, for example wmc 75 / 50 = 1.5
     * becomes 1; lcom and cida pass through unscaled, and the priority breakdown's scores fill the
     * remaining slots.
     */
    private static NormalizedVector approxNv(RefactoringCandidate c) {
        PriorityBreakdown bd = c.priorityBreakdown;
        FeatureVector fv = c.featureVector;
        return new NormalizedVector(fv,
                Math.min(1, fv.wmc / 50.0),
                Math.min(1, fv.cbo / 20.0),
                fv.lcom,
                Math.min(1, fv.rfc / 60.0),
                Math.min(1, fv.loc / 500.0),
                Math.min(1, fv.ccMax / 15.0),
                Math.min(1, fv.nom / 30.0),
                Math.min(1, fv.nof / 20.0),
                Math.min(1, fv.coa / 10.0),
                fv.cida,
                bd.structuralImpactScore,
                bd.evolutionaryScore,
                bd.evolutionaryScore,
                bd.complexityLevel,
                Math.min(1, fv.codeChurn),
                Math.min(1, fv.volatility)
        );
    }

    private static JLabel trendChip(ScanHistoryStore.TrendStatus trend) {
        // The switch expression must cover every TrendStatus constant to compile; RECURRING maps
        // to null, which the header checks for before adding a chip.
        return switch (trend) {
            case NEW        -> chip("NEW", new Color(0x58A6FF));
            case WORSENING  -> chip("WORSE", new Color(0xF85149));
            case IMPROVING  -> chip("BETTER", new Color(0x4AC26B));
            case RECURRING  -> null;
        };
    }

    private static JLabel chip(String text, Color color) {
        // The text is padded with a space on each side, and the empty border adds further inner
        // padding around the coloured background.
        JLabel l = new JLabel(" " + text + " ");
        l.setFont(new Font("JetBrains Mono", Font.BOLD, 7));
        l.setForeground(new Color(0x0D1117));
        l.setBackground(color);
        l.setOpaque(true);
        l.setBorder(new EmptyBorder(1, 3, 1, 3));
        return l;
    }

    // ── Static helpers ────────────────────────────────────────────────────────

    static String generateImpactSummary(RefactoringCandidate c) {
        return generateImpactSummary(c, false);
    }

    static String generateImpactSummary(RefactoringCandidate c, boolean simple) {
        FeatureVector fv = c.featureVector;
        // Without a feature vector there are no numbers to quote, so the generic smell description
        // is returned in either mode.
        if (fv == null) return c.smellType.description;
        // This switch expression, like the ones in strategyDescription and tierTooltip, must list
        // every enum constant; adding a constant stops compilation until a matching case is added
        // here.
        return switch (c.smellType) {
            case GOD_CLASS     -> simple
                    ? "Handles too many concerns — changes here tend to cascade across the codebase."
                    : "Handles too many concerns (WMC=" + fv.wmc + ", CBO=" + fv.cbo + ") — changes here tend to cascade across the codebase.";
            // Feature Envy returns the same sentence in both modes because it quotes no metric.
            case FEATURE_ENVY  -> "Its methods rely more on other classes' data than their own — logic likely belongs elsewhere.";
            case LONG_METHOD   -> simple
                    ? "Contains methods that are too long to safely understand or test."
                    : "Contains methods too long to safely understand or test (CC=" + fv.ccMax + ").";
        };
    }

    static String strategyDescription(SmellType smell) {
        return switch (smell) {
            case GOD_CLASS    -> "Move unrelated groups of methods and fields into separate, focused classes.";
            case FEATURE_ENVY -> "Move the method that uses another class's data most to that class.";
            case LONG_METHOD  -> "Select a coherent block of statements, give it a clear name, and extract it.";
        };
    }

    /**
     * The Ptotal ranges shown are fixed text; this method does not compute tiers, so the text must
     * be kept in line with whatever assigns the tier.
     */
    static String tierTooltip(PriorityTier tier) {
        return switch (tier) {
            case CRITICAL -> "<html><b>CRITICAL</b>&nbsp;&nbsp;<font color='#6C7086'>Ptotal \u2265 0.75</font><br/>"
                    + "Immediate attention needed \u2014 high structural impact,<br/>"
                    + "likely causing bugs or significantly slowing your team.</html>";
            case HIGH     -> "<html><b>HIGH</b>&nbsp;&nbsp;<font color='#6C7086'>0.50 \u2264 Ptotal &lt; 0.75</font><br/>"
                    + "Should be addressed soon \u2014 significant maintainability<br/>"
                    + "impact that will compound over time.</html>";
            case MEDIUM   -> "<html><b>MEDIUM</b>&nbsp;&nbsp;<font color='#6C7086'>0.25 \u2264 Ptotal &lt; 0.50</font><br/>"
                    + "Worth planning \u2014 moderate impact that accumulates<br/>"
                    + "if left unaddressed.</html>";
            case LOW      -> "<html><b>LOW</b>&nbsp;&nbsp;<font color='#6C7086'>Ptotal &lt; 0.25</font><br/>"
                    + "Low urgency \u2014 minor improvement that can be batched<br/>"
                    + "with other low-priority work.</html>";
        };
    }
}
