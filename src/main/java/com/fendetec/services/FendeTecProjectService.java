/*
 * Runs a refactoring-priority analysis over the project's Java classes on a background task and
 * hands each result to registered listeners. A VFS listener set up in the constructor calls
 * runAnalysis when a .java file under the project base path changes. runAnalysis sets the shared
 * analyzing flag, runs executePipeline inside a cancellable background task, stores lastResults
 * and notifies listeners. executePipeline works in a fixed order: extract, filter, normalise,
 * infer, simulate deltas, rank, rank again with dependency-graph centrality, sequence, pick the
 * top three, then record the run in ScanHistoryStore.
 */
package com.fendetec.services;

import com.fendetec.engine.DCASSequencer;
import com.fendetec.engine.DependencyGraph;
import com.fendetec.engine.NormalizationRegistry;
import com.fendetec.engine.VirtualRefactorService;
import com.fendetec.engine.WMCAEngine;
import com.fendetec.extraction.DualStreamExtractor;
import com.fendetec.extraction.MetricExtractor;
import com.fendetec.extraction.SmellDetector;
import com.fendetec.inference.MoEInferenceClient;
import com.fendetec.inference.MoEModelRunner;
import com.fendetec.inference.ModelInferenceProvider;
import com.fendetec.model.FeatureVector;
import com.fendetec.model.MetricDelta;
import com.fendetec.model.NormalizedVector;
import com.fendetec.model.RefactoringCandidate;
import com.fendetec.model.SmellType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.messages.MessageBusConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Project-level service that orchestrates the full FENDETEC analysis pipeline:
 *
 * <ol>
 *   <li>Dual-stream metric extraction</li>
 *   <li>Significance filtering</li>
 *   <li>WMCA priority scoring</li>
 *   <li>DCAS sequencing</li>
 * </ol>
 *
 * <h3>Pipeline execution model</h3>
 * The pipeline runs on a background thread inside {@link Task.Backgroundable}.
 * Progress is reported via {@link ProgressIndicator}.
 *
 * <h3>Results</h3>
 * After each run, results are stored and notified to all registered listeners
 * via the {@link AnalysisListener} interface.
 */
@Service(Service.Level.PROJECT)
public final class FendeTecProjectService {

    private static final Logger LOG = Logger.getInstance(FendeTecProjectService.class);

    private final Project project;

    // ── Results ──────────────────────────────────────────────────────────

    public static final class AnalysisResult {
        public final String                               projectName;
        /**
         * Full candidate list in the order DCASSequencer returned it, each candidate carrying its
         * sequence order plus the dependencies and dependents read from the graph.
         */
        public final List<DCASSequencer.SequencedCandidate> sequencedCandidates;
        /**
         * At most three entries, sorted by priorityTotal descending; fewer if fewer candidates
         * exist, empty when nothing passed the filter.
         */
        public final List<DCASSequencer.SequencedCandidate> top3;
        /**
         * Count of every extracted vector before filtering, so it is also filled on the
         * early-return path.
         */
        public final int                                  totalClassesAnalyzed;
        /**
         * Number of candidates built from the second ranking; 0 when no vector passed the
         * significance filter.
         */
        public final int                                  totalCandidatesFound;
        /**
         * Wall-clock milliseconds when the result was built; ScanHistoryStore copies it into the
         * snapshot timestamp.
         */
        public final long                                 analysisTimestampMs;
        /**
         * True only when the provider was ready and returned a non-empty score map.
         */
        public final boolean                              moeConnected;

        public AnalysisResult(String projectName,
                              List<DCASSequencer.SequencedCandidate> sequencedCandidates,
                              List<DCASSequencer.SequencedCandidate> top3,
                              int totalClassesAnalyzed,
                              int totalCandidatesFound,
                              long analysisTimestampMs,
                              boolean moeConnected) {
            this.projectName              = projectName;
            this.sequencedCandidates      = sequencedCandidates;
            this.top3                     = top3;
            this.totalClassesAnalyzed     = totalClassesAnalyzed;
            this.totalCandidatesFound     = totalCandidatesFound;
            this.analysisTimestampMs      = analysisTimestampMs;
            this.moeConnected             = moeConnected;
        }
    }

    /**
     * Callbacks run on the background task thread. onAnalysisStarted comes first; onAnalysisFailed
     * receives the exception message, or "Unknown error" when the message is null.
     */
    public interface AnalysisListener {
        void onAnalysisStarted();
        void onAnalysisComplete(AnalysisResult result);
        void onAnalysisFailed(String errorMessage);
    }

    // ── State ─────────────────────────────────────────────────────────────

    private volatile AnalysisResult lastResults;
    /**
     * Read by both the VFS listener and runAnalysis to drop triggers while a run is active;
     * cleared in the task's finally block.
     */
    private volatile boolean        analyzing = false;
    /**
     * Copy-on-write lets listeners be added or removed from any thread while forEach iterates a
     * snapshot on the background thread.
     */
    private final CopyOnWriteArrayList<AnalysisListener> listeners = new CopyOnWriteArrayList<>();
    /** Bus connection for the save listener. */
    private MessageBusConnection fileSaveConnection;

    /**
     * The subscription is made during construction, so automatic re-analysis starts as soon as the
     * platform creates this service.
     */
    public FendeTecProjectService(Project project) {
        this.project = project;
        registerFileSaveListener();
    }

    /**
     * Subscribes to VFS change events. When a {@code .java} file changes inside
     * the project directory, analysis is automatically re-triggered so the panel
     * shows up-to-date refactoring candidates without manual intervention.
     */
    private void registerFileSaveListener() {
        fileSaveConnection = project.getMessageBus().connect();
        fileSaveConnection.subscribe(VirtualFileManager.VFS_CHANGES,
            new BulkFileListener() {
                // Invoked after a batch of VFS changes has been applied; at most one analysis is
                // scheduled per batch.
                @Override
                public void after(@NotNull List<? extends VFileEvent> events) {
                    // Don't re-trigger if we are already running
                    if (analyzing) return;

                    for (VFileEvent e : events) {
                        VirtualFile vf = e.getFile();
                        // Events without a resolved file are skipped.
                        if (vf == null) continue;
                        // The comparison ignores case, so ".JAVA" also matches; a file with no
                        // extension yields null and fails the check.
                        if (!"java".equalsIgnoreCase(vf.getExtension())) continue;

                        // Only react to files inside the project
                        String vfPath = vf.getPath();
                        // With no base path the prefix is empty, and every path passes
                        // startsWith("").
                        String projectPath = project.getBasePath() != null
                            ? project.getBasePath() : "";
                        if (!vfPath.startsWith(projectPath)) continue;

                        // File changed inside project → run analysis in EDT-safe way
                        ApplicationManager.getApplication()
                            .invokeLater(() -> {
                                // Looking up PSI requires read access, hence ReadAction; the
                                // lookup runs later on the EDT via invokeLater, not inside the VFS
                                // callback.
                                PsiFile pf =
                                    ReadAction.compute(() ->
                                        PsiManager
                                            .getInstance(project)
                                            .findFile(vf));
                                // The changed file becomes the analysis scope; non-Java PSI or an
                                // unresolved file schedules nothing.
                                if (pf instanceof PsiJavaFile) {
                                    runAnalysis(pf);
                                }
                            });
                        break; // only need one trigger per batch
                    }
                }
            });
    }

    public boolean isAnalyzing()        { return analyzing; }
    public AnalysisResult getLastResults() { return lastResults; }

    public void addListener(AnalysisListener l)    { listeners.add(l); }
    public void removeListener(AnalysisListener l) { listeners.remove(l); }

    // ── Pipeline ──────────────────────────────────────────────────────────

    /**
     * Triggers a full analysis run.
     * If an analysis is already running, this call is ignored.
     *
     * @param fileScope optionally limit analysis to the given PsiFile
     */
    public void runAnalysis(PsiFile fileScope) {
        // A call made while a run is in progress is dropped, not queued. The flag is set here, before
        // the task starts, so a second trigger that arrives in the meantime is dropped too.
        if (analyzing) return;
        analyzing = true;

        // The final true makes the task cancellable; step 5 polls the indicator for cancellation.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "FENDETEC: Analyzing…", true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                listeners.forEach(AnalysisListener::onAnalysisStarted);
                try {
                    AnalysisResult result = executePipeline(indicator, fileScope);
                    // lastResults is written before notification, so getLastResults inside
                    // onAnalysisComplete returns this same result.
                    lastResults = result;
                    listeners.forEach(l -> l.onAnalysisComplete(result));
                } catch (Exception e) {
                    LOG.warn("FENDETEC analysis failed", e);
                    String msg = e.getMessage() != null ? e.getMessage() : "Unknown error";
                    listeners.forEach(l -> l.onAnalysisFailed(msg));
                } finally {
                    // Cleared on success and on failure alike, so the next file change or manual
                    // call is accepted.
                    analyzing = false;
                }
            }
        });
    }

    /**
     * Returns early with an empty result when no vector passes the filter; only the full path
     * reaches the history store. The ordering matters: calibration before normalisation, graph
     * construction before centrality, sequencing before topology is copied into candidates.
     */
    private AnalysisResult executePipeline(ProgressIndicator indicator,
                                             PsiFile fileScope) {
        // App settings supply the filter thresholds, the virtual-refactor switch and the inference
        // mode; project settings supply the weights and confidence threshold, which may override
        // app values.
        FendeTecAppSettings settings = FendeTecAppSettings.getInstance();
        FendeTecAppSettings.State cfg = settings.getSettings();
        FendeTecProjectSettings projectSettings =
                FendeTecProjectSettings.getInstance(project);

        // ── Step 1: Dual-stream extraction ───────────────────────────────
        DualStreamExtractor extractor = new DualStreamExtractor(project);
        List<FeatureVector> vectors;
        // The extractor is used once here and is shut down as soon as all vectors are collected,
        // or when extraction fails.
        try {
            // fileScope is passed through unchanged; extraction failures propagate to runAnalysis
            // and become onAnalysisFailed.
            vectors = extractor.extractAll(indicator, fileScope);
        } finally {
            extractor.shutdown();
        }

        // ── Step 2: Significance filter (quick heuristic before ML call) ──
        indicator.setText("FENDETEC: Filtering candidates…");
        indicator.setFraction(0.4);

        List<FeatureVector> filtered = new ArrayList<>();
        for (FeatureVector fv : vectors) {
            // All three conditions must hold. Example: thresholds 10 and 5, wmc 20, cbo 6,
            // expertScore 0.05, hotspotScore 0.3 is kept; with both scores exactly 0.1 it is
            // dropped, because the comparison is strict.
            if (fv.wmc >= cfg.minWMCThreshold
                    && fv.cbo >= cfg.minCBOThreshold
                    && (fv.expertScore > 0.1 || fv.hotspotScore > 0.1)) {
                filtered.add(fv);
            }
        }

        // No normalisation, inference or history write happens on this path, and moeConnected is
        // reported false.
        if (filtered.isEmpty()) {
            return new AnalysisResult(project.getName(), Collections.emptyList(),
                    Collections.emptyList(), vectors.size(), 0,
                    System.currentTimeMillis(), false);
        }

        // ── Step 3: Normalisation ─────────────────────────────────────────
        indicator.setText("FENDETEC: Normalising metrics…");
        NormalizationRegistry registry = new NormalizationRegistry();
        // Calibration uses only the filtered vectors, so normalisation ranges come from the
        // surviving candidates, not from every extracted class.
        registry.calibrate(filtered);

        // The normalised list keeps the same order as filtered; both rankAll calls consume it.
        List<NormalizedVector> normalised = new ArrayList<>();
        for (FeatureVector fv : filtered) {
            normalised.add(registry.normalize(fv));
        }

        // ── Step 4: MoE inference (per configured mode) ───────────────────
        indicator.setText("FENDETEC: Running MoE inference…");
        indicator.setFraction(0.55);

        Map<String, Double> moeScores;
        boolean moeConnected;

        // try-with-resources closes the provider whether or not it was ready.
        try (ModelInferenceProvider provider = buildInferenceProvider(settings,
                projectSettings.effectiveConfidenceThreshold())) {
            if (provider.isReady()) {
                // The provider receives raw feature vectors, not normalised ones; scores are
                // looked up later by qualified name.
                moeScores    = provider.inferBatch(filtered);
                // A ready provider that returns no scores still counts as not connected.
                moeConnected = !moeScores.isEmpty();
                LOG.info("FENDETEC: " + provider.statusDescription()
                        + " → " + moeScores.size() + " scores returned");
            } else {
                // Provider not ready — use local heuristic
                LOG.info("FENDETEC: No inference provider ready — using local heuristic. "
                        + provider.statusDescription());
                // With an empty map, every later getOrDefault falls back to the WMCA breakdown's
                // confidenceScore.
                moeScores    = Collections.emptyMap();
                moeConnected = false;
            }
        }

        // ── Step 5: Virtual refactor reward signals ───────────────────────
        indicator.setText("FENDETEC: Simulating refactoring impact…");
        indicator.setFraction(0.65);

        // The same simulator instance serves step 5 and both candidate-building loops.
        VirtualRefactorService virtualRefactor = new VirtualRefactorService();
        PsiManager psiManager = PsiManager.getInstance(project);
        Map<String, Double> deltaMap = new HashMap<>();

        // When disabled, deltaMap stays empty and ranking proceeds without reward signals.
        if (cfg.enableVirtualRefactor) {
            for (FeatureVector fv : filtered) {
                // Cancelling stops further simulations but not the pipeline; ranking continues
                // with whatever deltas were collected.
                if (indicator.isCanceled()) break;
                try {
                    // Find the PsiClass
                    VirtualFile vf =
                            LocalFileSystem.getInstance()
                                    .findFileByPath(fv.filePath);
                    if (vf == null) continue;

                    PsiClass psiClass = ReadAction.compute(() -> {
                        PsiFile f = psiManager.findFile(vf);
                        if (!(f instanceof PsiJavaFile)) return null;
                        for (PsiClass c : ((PsiJavaFile) f).getClasses()) {
                            // getClasses returns only the file's top-level classes, so a nested
                            // class never matches here and is skipped.
                            if (fv.qualifiedName.equals(c.getQualifiedName())) return c;
                        }
                        return null;
                    });
                    if (psiClass == null) continue;

                    // Detect dominant smell
                    MetricExtractor.RawMetrics m =
                            ReadAction.compute(() -> MetricExtractor.extract(psiClass));
                    SmellDetector.SmellSignals sig =
                            ReadAction.compute(() -> SmellDetector.detect(psiClass, m));
                    SmellType dominant = sig.dominantSmellType();
                    // GOD_CLASS is used whenever the detector reports no dominant smell.
                    if (dominant == null) dominant = SmellType.GOD_CLASS;

                    MetricDelta delta = virtualRefactor.simulate(psiClass, dominant);
                    if (delta != null) {
                        // Only classes that were located and simulated get an entry, keyed by
                        // qualified name.
                        deltaMap.put(fv.qualifiedName, delta.overallImprovementScore);
                    }
                } catch (Exception ignored) {
                    // Non-critical — candidate simply gets no delta entry
                }
            }
        }

        // ── Step 6: WMCA ranking ──────────────────────────────────────────
        indicator.setText("FENDETEC: Computing WMCA priority scores…");
        indicator.setFraction(0.75);

        WMCAEngine wmca = new WMCAEngine(projectSettings.effectiveWeights());
        // First ranking without centrality; its candidates are discarded once step 8 ranks again.
        List<WMCAEngine.ScoredVector> ranked = wmca.rankAll(normalised, moeScores, deltaMap);

        // ── Step 7: RefactoringCandidate objects ─────────────────────────
        List<RefactoringCandidate> candidates = new ArrayList<>();
        for (WMCAEngine.ScoredVector sv : ranked) {
            FeatureVector fv = sv.nv.source;
            // The smell here comes from the four signal sets stored on the vector, not from a
            // fresh PSI detection as in step 5.
            SmellDetector.SmellSignals sig =
                    new SmellDetector.SmellSignals(fv.jDeodorantSignals, fv.iPlasmaSignals,
                                                    fv.designiteSignals, fv.jspIritSignals);
            SmellType dominant = sig.dominantSmellType();
            if (dominant == null) dominant = SmellType.GOD_CLASS;

            // The model score wins when present; otherwise the ranking's own confidence score is
            // used.
            double cs = moeScores.getOrDefault(fv.qualifiedName, sv.breakdown.confidenceScore);

            MetricDelta delta = null;
            try {
                VirtualFile vf =
                        LocalFileSystem.getInstance()
                                .findFileByPath(fv.filePath);
                if (vf != null) {
                    PsiClass cls = ReadAction.compute(() -> {
                        PsiFile pf = psiManager.findFile(vf);
                        if (!(pf instanceof PsiJavaFile)) return null;
                        for (PsiClass c : ((PsiJavaFile) pf).getClasses()) {
                            if (fv.qualifiedName.equals(c.getQualifiedName())) return c;
                        }
                        return null;
                    });
                    if (cls != null) delta = virtualRefactor.simulate(cls, dominant);
                }
            } catch (Exception ignored) {}

            // The id is the decimal hashCode of "qualifiedName::SMELL", so the same class and
            // smell give the same id on every run.
            String candidateId = String.valueOf((fv.qualifiedName + "::" + dominant.name()).hashCode());
            // The sequence order and the two dependency sets are filled in after sequencing
            // through withSequencing.
            candidates.add(new RefactoringCandidate(
                    candidateId, fv.className, fv.qualifiedName, fv.filePath,
                    dominant, fv, cs, sv.breakdown.total, sv.breakdown, delta,
                    0, Collections.emptySet(), Collections.emptySet()));
        }

        // ── Step 8: DCAS sequencing ───────────────────────────────────────
        indicator.setText("FENDETEC: Building dependency graph…");
        indicator.setFraction(0.85);

        DependencyGraph depGraph = new DependencyGraph();
        // The graph covers only the filtered classes, so dependencies on classes that failed the
        // filter are not represented.
        depGraph.build(filtered, psiManager);

        // Centrality-enriched RS bonus (must come AFTER graph is built)
        Map<String, Double> centralityMap =
                depGraph.computeCentralityScores(filtered);
        // Centrality can only be computed after build(); this second ranking replaces ranked, and
        // its totals are the ones reported.
        ranked = wmca.rankAll(normalised, moeScores, deltaMap, centralityMap);

        // Rebuild candidates with corrected priorityTotal
        candidates.clear();
        // Same construction as step 7, repeated so each candidate's priorityTotal reflects the
        // centrality-aware ranking.
        for (WMCAEngine.ScoredVector sv : ranked) {
            FeatureVector fv = sv.nv.source;
            SmellDetector.SmellSignals sig =
                new SmellDetector.SmellSignals(
                    fv.jDeodorantSignals, fv.iPlasmaSignals, fv.designiteSignals, fv.jspIritSignals);
            SmellType dominant = sig.dominantSmellType();
            if (dominant == null) dominant = SmellType.GOD_CLASS;
            double cs = moeScores.getOrDefault(fv.qualifiedName, sv.breakdown.confidenceScore);
            MetricDelta delta = null;
            try {
                VirtualFile vf =
                    LocalFileSystem.getInstance().findFileByPath(fv.filePath);
                if (vf != null) {
                    PsiClass cls = ReadAction.compute(() -> {
                        PsiFile pf = psiManager.findFile(vf);
                        if (!(pf instanceof PsiJavaFile)) return null;
                        for (PsiClass c : ((PsiJavaFile)pf).getClasses())
                            if (fv.qualifiedName.equals(c.getQualifiedName())) return c;
                        return null;
                    });
                    if (cls != null) delta = virtualRefactor.simulate(cls, dominant);
                }
            } catch (Exception ignored) {}
            String candidateId = String.valueOf((fv.qualifiedName + "::" + dominant.name()).hashCode());
            candidates.add(new RefactoringCandidate(
                candidateId, fv.className, fv.qualifiedName, fv.filePath,
                dominant, fv, cs, sv.breakdown.total, sv.breakdown, delta,
                0, Collections.emptySet(), Collections.emptySet()));
        }

        indicator.setText("FENDETEC: Sequencing refactorings (DCAS)…");
        indicator.setFraction(0.92);

        DCASSequencer sequencer = new DCASSequencer();
        // The returned order follows the dependency graph rather than priority.
        List<DCASSequencer.SequencedCandidate> sequenced =
                sequencer.sequence(candidates, depGraph);

        // Populate graph topology back into candidates for UI display
        List<DCASSequencer.SequencedCandidate> finalSequenced = new ArrayList<>();
        for (DCASSequencer.SequencedCandidate sc : sequenced) {
            // withSequencing and withCandidate return new objects, which are collected into
            // finalSequenced.
            RefactoringCandidate updated = sc.candidate.withSequencing(
                    sc.sequenceOrder,
                    depGraph.dependenciesOf(sc.candidate.qualifiedName),
                    depGraph.dependentsOf(sc.candidate.qualifiedName));
            finalSequenced.add(sc.withCandidate(updated));
        }

        // Top-3 = the three highest-priority candidates
        List<DCASSequencer.SequencedCandidate> top3 = finalSequenced.stream()
                // Re-sort by priority (sequenced order follows dependencies)
                .sorted(Comparator.comparingDouble(sc -> -sc.candidate.priorityTotal))
                .limit(3)
                .collect(Collectors.toList());

        // Progress fractions rise through 0.4, 0.55, 0.65, 0.75, 0.85, 0.92 and finally 1.0.
        indicator.setFraction(1.0);
        indicator.setText("FENDETEC: Analysis complete.");

        // candidates.size() here counts the candidates rebuilt from the second ranking.
        AnalysisResult result = new AnalysisResult(
                project.getName(), finalSequenced, top3,
                vectors.size(), candidates.size(),
                System.currentTimeMillis(), moeConnected);

        // Persist this scan to history so future scans can show trend info
        try {
            // Any failure while recording history is swallowed, so the result is still returned
            // and delivered to listeners.
            ScanHistoryStore.getInstance()
                    .recordScan(project.getName(), result);
        } catch (Exception ignored) {}

        return result;
    }

    // ── Factory ───────────────────────────────────────────────────────────

    /**
     * Constructs the correct {@link ModelInferenceProvider} based on the
     * user's configured inference mode.
     *
     * <p>The provider may not be ready — caller must check {@code isReady()}
     * before using it.</p>
     *
     * @param settings            the current application settings
     * @param confidenceThreshold the effective threshold (project override or app value)
     * @return configured (but possibly unready) provider
     */
    private static ModelInferenceProvider buildInferenceProvider(FendeTecAppSettings settings,
                                                                 double confidenceThreshold) {
        FendeTecAppSettings.State cfg = settings.getSettings();
        // LOCAL_ONNX builds a runner from the configured model directory; HTTP_ENDPOINT builds a
        // client from the HTTP settings, with the threshold applied in both cases.
        return switch (cfg.getInferenceMode()) {
            case LOCAL_ONNX ->
                new MoEModelRunner(
                        cfg.modelDirPath, confidenceThreshold);
            case HTTP_ENDPOINT ->
                new MoEInferenceClient(
                        settings.toHttpSettings(confidenceThreshold));
        };
    }

    /**
     * Returns the platform-managed instance for this project; the constructor, and with it the
     * file subscription, runs when the platform first creates it.
     */
    public static FendeTecProjectService getInstance(Project project) {
        return project.getService(FendeTecProjectService.class);
    }
}
