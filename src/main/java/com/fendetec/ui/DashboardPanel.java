/*
 * Builds a project's dashboard: a header with status and run/export buttons over six tabs, the
 * first stacking banners, summary, filter bar, quadrant, top three and a tiered list. It listens
 * to the project's analysis service and caches each completed result in lastResult. Every later
 * filter, sort, mode, package or review change re-renders from that cache through
 * applyFiltersAndUpdate, without running analysis again. Listener callbacks are routed through
 * onEDT before touching Swing. Dismissed candidates are persisted per project name as one
 * comma-joined property, while reviewed marks and sprint selection are held only in memory.
 */
package com.fendetec.ui;

import com.fendetec.actions.ReportExporter;
import com.fendetec.engine.DCASSequencer;
import com.fendetec.model.PriorityTier;
import com.fendetec.model.SmellType;
import com.fendetec.services.FendeTecProjectService;
import com.fendetec.services.ScanHistoryStore;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

/**
 * Root dashboard panel. Layout (top to bottom):
 *
 *   Header bar (title, status + run/export buttons)
 *   Tabbed area:
 *     Tab 1 "Candidates" — banners, summary, filter bar, priority quadrant, top 3 + tiered list
 *     Tab 2 "Sprint Plan" — selected targets
 *     Tab 3 "Trend" — health over time
 *     Tab 4 "Info" — reference panels
 *     Tab 5 "Heatmap" — candidates per package
 *     Tab 6 "Settings" — WMCA weights and display options
 */
public final class DashboardPanel extends JPanel
        implements FendeTecProjectService.AnalysisListener {

    private final Project              project;
    /**
     * Fetched once per project; the constructor registers this panel as its listener and replays
     * any cached result from it.
     */
    private final FendeTecProjectService service;

    // Header
    private final JBLabel   statusLabel      = new JBLabel("Ready — run analysis to begin");
    /**
     * Runs a whole-project analysis; it is disabled from onAnalysisStarted until the run completes
     * or fails.
     */
    private final JButton   analyzeButton    = new JButton("Analyze Project",  AllIcons.Actions.Refresh);
    private final JButton   analyzeFileBtn   = new JButton("Current File",     AllIcons.Actions.Find);
    /**
     * Starts disabled and is first enabled by onAnalysisComplete, because export needs lastResult.
     */
    private final JButton   exportButton     = new JButton("Export Report",    AllIcons.Actions.Download);

    // Panels
    private final SummaryBar           summaryBar     = new SummaryBar();
    private final FirstRunBanner       firstRunBanner = new FirstRunBanner();
    /**
     * These final panels are created in the constructor rather than inline because they need the
     * project or callbacks into this panel.
     */
    private final ActiveFileBanner     activeFileBanner;
    private final FilterSortBar        filterSortBar;
    private final Top3Panel            top3Panel;
    private final TieredCandidateList  tieredList;
    private final QuadrantPanel        quadrantPanel  = new QuadrantPanel();
    private final SprintPlannerPanel   sprintPanel;
    private final TrendPanel           trendPanel     = new TrendPanel();
    private final HeatmapPanel         heatmapPanel   = new HeatmapPanel();
    private final InfoReferencePanel   infoPanel      = new InfoReferencePanel();

    // Main tab pane
    private JTabbedPane mainTabs;

    // State
    private volatile SmellType filterSmell  = null;
    /**
     * Defaults to DCAS, which sorts ascending by the sequencer's sequenceOrder.
     */
    private volatile SortMode  sortMode     = SortMode.DCAS;
    /**
     * Keyed by qualified name and passed to both the tiered list and the sprint planner on each
     * render.
     */
    private final Set<String>  sprintSelection = new CopyOnWriteArraySet<>();

    private boolean quadrantVisible   = false;
    private boolean expertMode        = false;
    private boolean showUnreviewedOnly = false;
    private boolean showDismissed     = false;
    /**
     * Keyed by dismissKey like the dismissed set, but never saved, so it starts empty for every
     * new panel.
     */
    private final Set<String> reviewedItems  = new HashSet<>();

    // Persisted dismissal set (loaded on construction)
    private final Set<String> dismissedItems;
    /**
     * The full property key is this prefix followed by the project name, for example
     * fendetec.dismissed.myapp.
     */
    private static final String DISMISSED_KEY_PREFIX = "fendetec.dismissed.";

    /**
     * Matched as a plain string prefix of each candidate's qualified name.
     */
    private String packageFilter = null;  // null = show all packages

    /**
     * -1 means no earlier run in this panel; the first health delta then becomes the
     * Integer.MIN_VALUE sentinel.
     */
    private int lastHealthScore = -1;

    // Cached for fast panel rebuilds on filter/sort/mode change
    private Map<String, Double>            projectAvgs = Collections.emptyMap();
    /**
     * Null until the first result arrives, so every re-render path checks it first.
     */
    private FendeTecProjectService.AnalysisResult lastResult;

    /**
     * Builds and wires all panels, then registers as a listener and replays any cached result, so
     * a reopened window is populated without a new run.
     */
    public DashboardPanel(Project project) {
        super(new BorderLayout());
        this.project           = project;
        this.service           = FendeTecProjectService.getInstance(project);
        this.top3Panel         = new Top3Panel(project);
        // The tiered list reports sprint checkbox toggles and navigation requests back to this
        // panel through these two method references.
        this.tieredList        = new TieredCandidateList(project,
                this::onSprintSelectionChanged,
                this::navigateToCandidate);
        this.activeFileBanner  = new ActiveFileBanner(project);
        this.filterSortBar     = new FilterSortBar();
        this.sprintPanel       = new SprintPlannerPanel(project);
        // Must be loaded before the cached-result replay at the end of the constructor, since
        // applyFiltersAndUpdate filters against it.
        this.dismissedItems    = loadDismissed();

        setBackground(JBColor.background());
        setBorder(new EmptyBorder(0, 0, 0, 0));

        // ── Scroll area: banners + quadrant + top3 + tiered list ──────────────
        JPanel center = new JPanel();
        // Children stack vertically in the order added, so this order is the on-screen order of
        // the Candidates tab.
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setOpaque(false);
        center.add(firstRunBanner);
        center.add(summaryBar);
        center.add(activeFileBanner);
        center.add(filterSortBar);
        center.add(quadrantPanel);
        center.add(top3Panel);
        center.add(Box.createVerticalStrut(4));
        center.add(tieredList);

        JBScrollPane scroll = new JBScrollPane(center);
        scroll.setBorder(null);
        // Disabling horizontal scrolling keeps the stacked panels constrained to the viewport
        // width.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // ── Main tab pane ────────────────────────────────────────────────────
        // Sprint Plan content: SprintPlannerPanel pinned to the top
        JPanel sprintTabContent = new JPanel(new BorderLayout());
        sprintTabContent.setBackground(JBColor.background());
        sprintTabContent.add(sprintPanel, BorderLayout.NORTH);

        // Tab order matters: index 0 is selected by the heatmap drill-in and index 1 is retitled
        // by sprint selection changes.
        mainTabs = new JTabbedPane();
        mainTabs.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        mainTabs.addTab("Candidates",  scroll);
        mainTabs.addTab("Sprint Plan", sprintTabContent);
        mainTabs.addTab("Trend",       trendPanel);
        mainTabs.addTab("Info",        infoPanel);
        mainTabs.addTab("Heatmap",     heatmapPanel);
        mainTabs.addTab("Settings",    new PluginSettingsPanel());

        // ── Wire everything together ─────────────────────────────────────────
        add(buildHeader(), BorderLayout.NORTH);
        add(mainTabs, BorderLayout.CENTER);

        // Each filter callback stores the new state and re-renders only if a result exists; before
        // the first run the state simply applies to the next result.
        filterSortBar.setOnFilterChanged(smell -> {
            filterSmell = smell;
            if (lastResult != null) applyFiltersAndUpdate(lastResult);
        });

        filterSortBar.setOnSortChanged(mode -> {
            sortMode = mode;
            if (lastResult != null) applyFiltersAndUpdate(lastResult);
        });

        // Only toggles visibility and does not re-render; revalidating center makes the BoxLayout
        // recompute heights for the shown or hidden quadrant.
        filterSortBar.setOnQuadrantToggled(() -> {
            quadrantVisible = !quadrantVisible;
            quadrantPanel.setVisible(quadrantVisible);
            filterSortBar.setQuadrantActive(quadrantVisible);
            center.revalidate();
            center.repaint();
        });

        filterSortBar.setOnModeChanged(expert -> {
            expertMode = expert;
            if (lastResult != null) applyFiltersAndUpdate(lastResult);
        });

        filterSortBar.setOnUnreviewedChanged(unreviewedOnly -> {
            showUnreviewedOnly = unreviewedOnly;
            if (lastResult != null) applyFiltersAndUpdate(lastResult);
        });

        filterSortBar.setOnShowDismissedChanged(show -> {
            showDismissed = show;
            if (lastResult != null) applyFiltersAndUpdate(lastResult);
        });

        // A heatmap click sets the package prefix, re-renders, and jumps to Candidates where the
        // narrowed list appears.
        heatmapPanel.setOnPackageFilter(pkg -> {
            packageFilter = pkg;
            if (lastResult != null) applyFiltersAndUpdate(lastResult);
            mainTabs.setSelectedIndex(0); // switch to Candidates tab so user sees the filtered result
        });

        // A null argument asks the service for a whole-project run.
        analyzeButton.addActionListener(e -> service.runAnalysis(null));
        // Uses only the first selected editor file; PSI is resolved inside a read action, and a
        // non-Java or missing file starts nothing.
        analyzeFileBtn.addActionListener(e -> {
            VirtualFile[] files = FileEditorManager.getInstance(project).getSelectedFiles();
            if (files.length > 0) {
                PsiFile psi = ReadAction.compute(() ->
                        PsiManager.getInstance(project).findFile(files[0]));
                if (psi instanceof PsiJavaFile) service.runAnalysis(psi);
            }
        });

        exportButton.setFont(new Font("JetBrains Mono", Font.PLAIN, 11));
        exportButton.setEnabled(false);
        // Exports the most recent result, which stays in lastResult even after a later failed run.
        exportButton.addActionListener(e -> {
            if (lastResult != null)
                ReportExporter.export(project, lastResult);
        });

        // Subscribe to file selection changes
        project.getMessageBus().connect()
               .subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER,
                          new FileEditorManagerListener() {
                              // The new file can be null when no editor remains selected, and
                              // lastResult is null before the first run; both go to the banner as
                              // is.
                              public void selectionChanged(@NotNull FileEditorManagerEvent ev) {
                                  onEDT(() -> activeFileBanner.update(ev.getNewFile(), lastResult));
                              }
                          });

        // Registered before the cached result is read, so a run that finishes in between still
        // reaches this panel.
        service.addListener(this);

        // Show cached results, if any
        FendeTecProjectService.AnalysisResult cached = service.getLastResults();
        // Replay goes through the same path as a live completion, including the health baseline.
        if (cached != null) onAnalysisComplete(cached);
    }

    // ── Header ─────────────────────────────────────────────────────────────

    private JPanel buildHeader() {
        // Fixed dark colour that does not follow the IDE theme, unlike the JBColor background of
        // the panel body.
        Color headerBg = new Color(0x0D1117);
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(headerBg);
        bar.setBorder(JBUI.Borders.empty(8, 12));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        left.setOpaque(false);
        JLabel title = new JLabel("FENDETEC");
        title.setFont(new Font("JetBrains Mono", Font.BOLD, 16));
        title.setForeground(new Color(0xE6EDF3));
        left.add(title);

        JPanel center = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        center.setOpaque(false);
        statusLabel.setForeground(new Color(0x8B949E));
        statusLabel.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        center.add(statusLabel);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        right.setOpaque(false);
        analyzeFileBtn.setFont(new Font("JetBrains Mono", Font.PLAIN, 11));
        analyzeButton.setFont(new Font("JetBrains Mono", Font.BOLD, 11));
        right.add(exportButton);
        right.add(analyzeFileBtn);
        right.add(analyzeButton);

        JPanel rightWrap = new JPanel(new BorderLayout());
        rightWrap.setOpaque(false);
        // Status text sits above the button row on the right side of the header.
        rightWrap.add(center, BorderLayout.NORTH);
        rightWrap.add(right,  BorderLayout.SOUTH);

        bar.add(left,      BorderLayout.WEST);
        bar.add(rightWrap, BorderLayout.EAST);
        return bar;
    }

    // ── AnalysisListener ───────────────────────────────────────────────────

    @Override
    public void onAnalysisStarted() {
        // Both run buttons are disabled so another run cannot be started from here while this one
        // is in progress.
        onEDT(() -> {
            statusLabel.setText("Analyzing…");
            analyzeButton.setEnabled(false);
            analyzeFileBtn.setEnabled(false);
            top3Panel.showLoading();
            tieredList.showLoading();
        });
    }

    @Override
    public void onAnalysisComplete(FendeTecProjectService.AnalysisResult result) {
        // The cache and averages are set first because every panel update below reads them.
        onEDT(() -> {
            this.lastResult = result;
            this.projectAvgs = computeProjectAvgs(result.sequencedCandidates);

            // A new formatter per call, confined to this EDT task, since SimpleDateFormat
            // instances are not thread-safe.
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
            String ts = fmt.format(new Date(result.analysisTimestampMs));
            // Show resolved count from persisted history (if available)
            ScanHistoryStore store = ScanHistoryStore.getInstance();
            int resolved = store.resolvedCount(project.getName(), result);
            // The hint is appended only when the history store reports at least one resolved item.
            String resolvedHint = resolved > 0 ? "  (" + resolved + " resolved)" : "";
            statusLabel.setText("Last run: " + ts + resolvedHint);
            analyzeButton.setEnabled(true);
            analyzeFileBtn.setEnabled(true);
            exportButton.setEnabled(true);

            // Health score and delta
            int health = computeHealthScore(result);
            // Example: previous score 80 and current 74 give a delta of -6; on the first run the
            // sentinel Integer.MIN_VALUE is passed instead.
            int delta  = (lastHealthScore >= 0)
                ? health - lastHealthScore
                : Integer.MIN_VALUE;
            lastHealthScore = health;

            summaryBar.update(result, health, delta);

            // Refresh smell type chips with new counts
            Map<SmellType, Integer> smellCounts = new LinkedHashMap<>();
            for (DCASSequencer.SequencedCandidate sc : result.sequencedCandidates)
                smellCounts.merge(sc.candidate.smellType, 1, Integer::sum);
            filterSortBar.updateSmellCounts(smellCounts, result.totalCandidatesFound);

            top3Panel.update(result.top3, projectAvgs, expertMode);
            // The quadrant receives the unfiltered list, so smell, package and dismissal filters
            // do not affect it.
            quadrantPanel.update(result.sequencedCandidates);
            applyFiltersAndUpdate(result);

            firstRunBanner.showIfNeeded(result.totalCandidatesFound);
            trendPanel.update(project.getName(), result);
            heatmapPanel.update(result.sequencedCandidates);

            // Refresh active file banner for the currently selected file
            FileEditorManager fem = FileEditorManager.getInstance(project);
            VirtualFile[] open = fem.getSelectedFiles();
            if (open.length > 0)
                activeFileBanner.update(open[0], result);
        });
    }

    /**
     * lastResult and the export button keep their state from the previous successful run.
     */
    @Override
    public void onAnalysisFailed(String error) {
        onEDT(() -> {
            statusLabel.setText("Failed: " + error);
            analyzeButton.setEnabled(true);
            analyzeFileBtn.setEnabled(true);
            tieredList.showError(error);
            top3Panel.showError(error);
        });
    }

    // ── Filter / sort / mode ───────────────────────────────────────────────

    private void applyFiltersAndUpdate(FendeTecProjectService.AnalysisResult result) {
        // 1. Smell type filter
        List<DCASSequencer.SequencedCandidate> filtered = result.sequencedCandidates;
        // Filters are applied in sequence, each producing a new list, so the result's own list is
        // never altered.
        if (filterSmell != null)
            filtered = filtered.stream()
                .filter(sc -> sc.candidate.smellType == filterSmell)
                .collect(Collectors.toList());

        // Dismissed filter (unless user wants to see dismissed items)
        if (!showDismissed)
            filtered = filtered.stream()
                .filter(sc -> !dismissedItems.contains(dismissKey(sc)))
                .collect(Collectors.toList());

        // 2. Unreviewed-only filter
        if (showUnreviewedOnly)
            filtered = filtered.stream()
                .filter(sc -> !reviewedItems.contains(dismissKey(sc)))
                .collect(Collectors.toList());

        // 3. Package filter (set by HeatmapPanel drill-in)
        if (packageFilter != null) {
            // Copied so the stream uses the filter value at this moment; as a raw prefix, com.foo
            // also matches com.foobar.X.
            final String pkg = packageFilter;
            filtered = filtered.stream()
                .filter(sc -> sc.candidate.qualifiedName.startsWith(pkg))
                .collect(Collectors.toList());
        }

        // Sort
        filtered = sort(filtered, sortMode);

        // Build callbacks that re-render after review state changes
        Set<String> reviewedSnap = new HashSet<>(reviewedItems);
        // Cards render from these copies while the callbacks below mutate the live sets and then
        // trigger a fresh render.
        Set<String> dismissedSnap = new HashSet<>(dismissedItems);
        // The tiered list reports review and dismissal changes back through these four callbacks.
        RenderContext ctx = new RenderContext(
            expertMode,
            reviewedSnap,
            dismissedSnap,
            key -> { // onReviewed
                // Marking reviewed re-renders only when the unreviewed-only filter is on, since
                // that is when the item must disappear from the list.
                reviewedItems.add(key);
                if (showUnreviewedOnly && lastResult != null)
                    onEDT(() -> applyFiltersAndUpdate(lastResult));
            },
            key -> { // onUnreviewed
                reviewedItems.remove(key);
                if (lastResult != null)
                    onEDT(() -> applyFiltersAndUpdate(lastResult));
            },
            key -> { // onDismissed
                // The dismissal set is rewritten to properties on every single dismiss or restore.
                dismissedItems.add(key);
                saveDismissed();
                if (lastResult != null)
                    onEDT(() -> applyFiltersAndUpdate(lastResult));
            },
            key -> { // onRestored
                dismissedItems.remove(key);
                saveDismissed();
                if (lastResult != null)
                    onEDT(() -> applyFiltersAndUpdate(lastResult));
            }
        );

        // The tiered list gets the filtered, sorted view; the sprint panel below gets the full
        // list, so selected targets stay listed even when filtered out.
        tieredList.update(filtered, result.projectName, projectAvgs, sprintSelection, ctx);

        // Top 3 also gets the expert mode signal
        top3Panel.update(result.top3, projectAvgs, expertMode);

        // Refresh sprint panel with the current candidates
        sprintPanel.update(sprintSelection, result.sequencedCandidates, projectAvgs);
    }

    /**
     * Returns a new list; Stream.sorted is stable, so candidates that compare equal keep their
     * incoming order.
     */
    private static List<DCASSequencer.SequencedCandidate> sort(
            List<DCASSequencer.SequencedCandidate> cs, SortMode mode) {
        Comparator<DCASSequencer.SequencedCandidate> cmp;
        switch (mode) {
            case DCAS:
                cmp = Comparator.comparingInt(sc -> sc.sequenceOrder);
                break;
            case PRIORITY:
                // The explicit lambda parameter type is needed for reversed(); higher
                // priorityTotal comes first.
                cmp = Comparator.comparingDouble((DCASSequencer.SequencedCandidate sc) -> sc.candidate.priorityTotal).reversed();
                break;
            case BUILD_RISK:
                // ascending by build-risk enum ordinal
                cmp = Comparator.comparingInt(sc -> sc.buildRisk.ordinal());
                break;
            default:
                // Reached only if a SortMode constant is added without a case here.
                throw new IllegalStateException();
        }
        return cs.stream().sorted(cmp).collect(Collectors.toList());
    }

    // ── Sprint selection changed ───────────────────────────────────────────

    private void onSprintSelectionChanged(String qualifiedName, boolean selected) {
        // The tiered list is constructed before mainTabs is assigned, so this callback guards
        // against a null tab pane.
        if (selected) sprintSelection.add(qualifiedName);
        else          sprintSelection.remove(qualifiedName);

        // Update tab title with count
        if (mainTabs != null && mainTabs.getTabCount() > 1) {
            // Example: three selected candidates give the title "Sprint Plan (3)"; an empty
            // selection restores the plain title.
            mainTabs.setTitleAt(1, sprintSelection.isEmpty()
                    ? "Sprint Plan"
                    : "Sprint Plan (" + sprintSelection.size() + ")");
        }

        // The planner gets the full candidate list so it can resolve every selected name.
        if (lastResult != null)
            sprintPanel.update(sprintSelection, lastResult.sequencedCandidates, projectAvgs);

        revalidate();
        repaint();
    }

    // ── Candidate navigation ──────────────────────────────────────────────

    /** Scrolls the tiered list to the given candidate and highlights it. */
    void navigateToCandidate(String qualifiedName) {
        // Called back by the tiered list itself; this panel only forwards the qualified name.
        tieredList.scrollAndHighlight(qualifiedName);
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    static Map<String, Double> computeProjectAvgs(List<DCASSequencer.SequencedCandidate> cs) {
        // An empty list yields an empty map, so callers find no keys; otherwise each of the eight
        // metrics is a plain mean, e.g. wmc values 10 and 20 give 15.
        if (cs.isEmpty()) return Collections.emptyMap();
        Map<String, Double> m = new HashMap<>();
        m.put("wmc",   cs.stream().mapToDouble(s -> s.candidate.featureVector.wmc).average().orElse(0));
        m.put("cbo",   cs.stream().mapToDouble(s -> s.candidate.featureVector.cbo).average().orElse(0));
        m.put("lcom",  cs.stream().mapToDouble(s -> s.candidate.featureVector.lcom).average().orElse(0));
        m.put("rfc",   cs.stream().mapToDouble(s -> s.candidate.featureVector.rfc).average().orElse(0));
        m.put("loc",   cs.stream().mapToDouble(s -> s.candidate.featureVector.loc).average().orElse(0));
        m.put("ccMax", cs.stream().mapToDouble(s -> s.candidate.featureVector.ccMax).average().orElse(0));
        m.put("nom",   cs.stream().mapToDouble(s -> s.candidate.featureVector.nom).average().orElse(0));
        m.put("nof",   cs.stream().mapToDouble(s -> s.candidate.featureVector.nof).average().orElse(0));
        return m;
    }

    /**
     * Running synchronously on the EDT means a re-render started from an EDT callback has finished
     * by the time onEDT returns.
     */
    private void onEDT(Runnable r) {
        // Run directly when already on the EDT, otherwise schedule it there
        if (ApplicationManager.getApplication().isDispatchThread()) r.run();
        else ApplicationManager.getApplication().invokeLater(r);
    }

    /** Health score = 100 minus a per-tier penalty, floored at 0. */
    static int computeHealthScore(FendeTecProjectService.AnalysisResult r) {
        // Candidates outside the four tiers add no penalty.
        long crit = r.sequencedCandidates.stream().filter(sc -> sc.candidate.priorityBreakdown.tier == PriorityTier.CRITICAL).count();
        long high = r.sequencedCandidates.stream().filter(sc -> sc.candidate.priorityBreakdown.tier == PriorityTier.HIGH).count();
        long med  = r.sequencedCandidates.stream().filter(sc -> sc.candidate.priorityBreakdown.tier == PriorityTier.MEDIUM).count();
        long low  = r.sequencedCandidates.stream().filter(sc -> sc.candidate.priorityBreakdown.tier == PriorityTier.LOW).count();
        // Example: 2 critical, 3 high, 5 medium and 4 low give 100 - (20 + 15 + 10 + 4) = 51;
        // eleven critical alone would give -10, floored to 0.
        return (int) Math.max(0, 100 - (crit * 10 + high * 5 + med * 2 + low * 1));
    }

    /**
     * Lower bounds are inclusive: 90 is Healthy, 89 is Stable and 51 is Needs Attention.
     */
    static String healthLabel(int score) {
        if (score >= 90) return "Healthy";
        if (score >= 70) return "Stable";
        if (score >= 50) return "Needs Attention";
        if (score >= 30) return "At Risk";
        return "Critical";
    }

    /**
     * Uses the same score bands as healthLabel, so changes to one need matching changes to the
     * other.
     */
    static Color healthColor(int score) {
        if (score >= 90) return new Color(0x4AC26B);
        if (score >= 70) return new Color(0xE3B341);
        if (score >= 50) return new Color(0xF0883E);
        if (score >= 30) return new Color(0xF85149);
        return new Color(0xFF4444);
    }

    // ── Dismissed candidates persistence ──────────────────────────────────

    /** Key uniquely identifying a candidate for dismissal tracking. */
    static String dismissKey(DCASSequencer.SequencedCandidate sc) {
        // Example key: com.acme.Foo::GOD_CLASS; one class with two smell types gets two separate
        // keys, used for both review and dismissal.
        return sc.candidate.qualifiedName + "::" + sc.candidate.smellType.name();
    }

    /**
     * Reads the comma-separated property, defaulting to an empty string, and drops empty segments,
     * so a blank value yields an empty set.
     */
    private Set<String> loadDismissed() {
        PropertiesComponent pc = PropertiesComponent.getInstance();
        String key = DISMISSED_KEY_PREFIX + project.getName();
        String raw = pc.getValue(key, "");
        Set<String> s = new HashSet<>();
        if (!raw.isEmpty())
            for (String k : raw.split(","))
                if (!k.isEmpty()) s.add(k);
        return s;
    }

    private void saveDismissed() {
        PropertiesComponent pc = PropertiesComponent.getInstance();
        // Writes the whole current set each time, in the same comma-joined format loadDismissed
        // reads.
        String key = DISMISSED_KEY_PREFIX + project.getName();
        pc.setValue(key, String.join(",", dismissedItems));
    }

    // ── Inner enum ─────────────────────────────────────────────────────────

    enum SortMode { DCAS("DCAS Order"), PRIORITY("Priority"), BUILD_RISK("Build Risk"); final String label; SortMode(String l) { label = l; } }

    // ── Render context ────────────────────────────────────────────────────

    /**
     * Bundles all item-card state and callbacks so TieredCandidateList
     * doesn't need to know about review/dismiss internals.
     */
    static final class RenderContext {
        /**
         * The two sets hold the per-render snapshots from applyFiltersAndUpdate, not the panel's
         * live sets.
         */
        final boolean                     expertMode;
        final Set<String>       reviewedItems;
        final Set<String>       dismissedItems;
        final Consumer<String> onReviewed;
        final Consumer<String> onUnreviewed;
        final Consumer<String> onDismissed;
        final Consumer<String> onRestored;

        /**
         * Stores every argument by reference without copying.
         */
        RenderContext(boolean expert,
                      Set<String> reviewed,
                      Set<String> dismissed,
                      Consumer<String> onReviewed,
                      Consumer<String> onUnreviewed,
                      Consumer<String> onDismissed,
                      Consumer<String> onRestored) {
            this.expertMode    = expert;
            this.reviewedItems = reviewed;
            this.dismissedItems = dismissed;
            this.onReviewed    = onReviewed;
            this.onUnreviewed  = onUnreviewed;
            this.onDismissed   = onDismissed;
            this.onRestored    = onRestored;
        }
    }
}
