package com.fendetec.extraction;

import com.fendetec.model.FeatureVector;
import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dual-Stream Extractor: orchestrates metric computation and evolutionary data
 * mining for all Java classes in the project.
 *
 * <h3>Stream 1 – Metric Stream</h3>
 * Uses {@link MetricExtractor} to compute WMC, CBO, LCOM, RFC, DIT, LOC from
 * the IntelliJ PSI tree directly.
 *
 * <h3>Stream 2 – Evolutionary Stream</h3>
 * Uses {@link EvolutionaryDataMiner} to extract churn, volatility, bug-fix
 * frequency, and author count from git history.
 *
 * <p>Classes are processed concurrently via an {@link ExecutorService} thread pool.
 */
public final class DualStreamExtractor {

    private static final Logger LOG = Logger.getInstance(DualStreamExtractor.class);

    private final Project project;
    private final EvolutionaryDataMiner evolutionaryMiner;
    private final ExecutorService executor;

    public DualStreamExtractor(Project project) {
        this.project = project;
        this.evolutionaryMiner = new EvolutionaryDataMiner(project);
        // The pool uses half the cores, but never fewer than two threads.
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        this.executor = Executors.newFixedThreadPool(threads);
    }

    /**
     * Full project scan — collects all Java classes and extracts feature vectors.
     * Classes are processed concurrently on the thread pool.
     *
     * <p>If {@code fileScope} is non-null, only classes in that file are scanned.
     *
     * @param indicator  progress indicator for UI cancellation
     * @param fileScope  {@link PsiFile} to restrict scanning, or {@code null} for whole project
     */
    public List<FeatureVector> extractAll(ProgressIndicator indicator, PsiFile fileScope) {
        indicator.setText("FENDETEC: Collecting Java classes…");

        // Collect PSI classes under a read action
        List<PsiClass> classes = ReadAction.compute(() -> {
            List<PsiClass> all;
            if (fileScope != null) {
                ClassCollector collector = new ClassCollector();
                fileScope.accept(collector);
                all = collector.getClasses();
            } else {
                all = collectAllProjectClasses();
            }
            // Interfaces, enums and classes without a qualified name are dropped before
            // extraction. Results are keyed by qualified name, and ConcurrentHashMap rejects null
            // keys, so this filter is required.
            all.removeIf(c -> c.getQualifiedName() == null || c.isInterface() || c.isEnum());
            return all;
        });

        indicator.setText("FENDETEC: Extracting features (" + classes.size() + " classes)…");
        indicator.setIndeterminate(false);

        ConcurrentHashMap<String, FeatureVector> results = new ConcurrentHashMap<>();
        List<Future<?>> futures = new ArrayList<>();
        AtomicInteger done = new AtomicInteger(0);
        int total = classes.size();

        for (PsiClass psiClass : classes) {
            // Cancellation only stops new submissions. Tasks already queued still run, and they
            // are awaited below.
            if (indicator.isCanceled()) break;
            futures.add(executor.submit(() -> {
                try {
                    FeatureVector fv = extractSingle(psiClass);
                    // If two classes share a qualified name, only the result written last is kept.
                    results.put(fv.qualifiedName, fv);
                } catch (Exception e) {
                    // Skip classes that cannot be processed, and say which
                    LOG.warn("FENDETEC: Skipped " + ReadAction.compute(psiClass::getQualifiedName)
                            + " — " + e);
                }
                // This is counted outside the try, so failed classes still advance the progress
                // bar. Total is never 0 here, because a task exists only when a class does.
                indicator.setFraction((double) done.incrementAndGet() / total);
            }));
        }

        // Wait for all futures
        for (Future<?> f : futures) {
            // Failures are already swallowed inside each task. This loop only guarantees every
            // submitted task has finished before results are read.
            try { f.get(); } catch (Exception ignored) {}
        }

        // The order follows the map, not the scan order.
        return new ArrayList<>(results.values());
    }

    /**
     * Extracts a single feature vector for one {@link PsiClass}.
     */
    public FeatureVector extractSingle(PsiClass psiClass) {
        // ── Stream 1: Metric computation ──────────────────────────────────────
        MetricExtractor.RawMetrics metrics =
                ReadAction.compute(() -> MetricExtractor.extract(psiClass));

        // ── Stream 1b: Static code-smell detection ────────────────────────────
        SmellDetector.SmellSignals signals =
                ReadAction.compute(() -> SmellDetector.detect(psiClass, metrics));

        // ── Stream 2: Evolutionary data mining ───────────────────────────────
        VirtualFile vFile = ReadAction.compute(() ->
                psiClass.getContainingFile() != null
                        ? psiClass.getContainingFile().getVirtualFile() : null);

        // Git mining runs outside any read action, so its I/O does not hold the PSI lock. mineFile
        // never returns null, so evo is null only when the class has no backing file.
        EvolutionaryDataMiner.EvolutionaryMetrics evo =
                vFile != null ? evolutionaryMiner.mineFile(vFile) : null;

        // ── Compute MoE auxiliary scores ──────────────────────────────────────
        // Expert score aggregated from the per-tool smell signals
        double expertScore = signals.aggregatedExpertScore();

        // ChangeMetrics bug-fix density
        double bugFixDensity = 0.0;
        // Empty metrics have a commit count of 0, which leaves density at 0 instead of dividing by
        // zero.
        if (evo != null && evo.commitCount > 0) {
            bugFixDensity = Math.min(1.0, (double) evo.bugFixCommits / evo.commitCount);
        }
        // Both scores are 0 without history. Churn 0.4 and density 0.2 give a hotspot score of
        // 0.3.
        double hotspotScore  = evo != null
                ? (evo.codeChurn * 0.5 + bugFixDensity * 0.5) : 0;
        // Churn 0.4 and volatility 0.5 give a CM score of 0.44.
        double cmScore       = evo != null
                ? (evo.codeChurn * 0.6 + evo.volatility * 0.4) : 0;

        // Complexity level proxy: weighted combination of WMC and CC
        double complexityLevel = Math.min(1.0,
                (metrics.wmc / 100.0 * 0.6 + Math.min(1.0, metrics.ccMax / 20.0) * 0.4));

        // ── Compose feature vector ────────────────────────────────────────────
        String filePath = ReadAction.compute(() ->
                psiClass.getContainingFile() != null && psiClass.getContainingFile().getVirtualFile() != null
                        ? psiClass.getContainingFile().getVirtualFile().getPath() : "");

        // For complexityLevel, WMC 50 and max CC 10 give 0.3 + 0.2 = 0.5; CC caps at 20 and the
        // sum caps at 1. Missing names become "Unknown", and a missing file gives an empty path.
        // Without history the author count is 1, matching the miner's minimum.
        return new FeatureVector(
                ReadAction.compute(() -> psiClass.getName() != null ? psiClass.getName() : "Unknown"),
                ReadAction.compute(() -> psiClass.getQualifiedName() != null
                        ? psiClass.getQualifiedName() : "Unknown"),
                filePath,
                // Stream 1
                metrics.wmc, metrics.cbo, metrics.lcom, metrics.rfc,
                metrics.dit, metrics.loc, metrics.ccMax,
                metrics.totalMethodCount, metrics.fieldCount,
                // Developer count (distinct commit authors)
                evo != null ? evo.authorCount : 1,
                metrics.cida,
                // Stream 1b: per-tool smell signals
                signals.jDeodorant, signals.iPlasma, signals.designite, signals.jspIrit,
                // Stream 2
                evo != null ? evo.codeChurn   : 0,
                evo != null ? evo.volatility  : 0,
                evo != null ? evo.bugFixCommits : 0,
                evo != null ? evo.authorCount : 1,
                // MoE auxiliary signals
                expertScore, hotspotScore, cmScore, complexityLevel
        );
    }

    /** Walks entire project and collects PsiClass elements from Java files. */
    private List<PsiClass> collectAllProjectClasses() {
        // This must run under a read action, and extractAll calls it from inside one.
        PsiManager manager = PsiManager.getInstance(project);
        GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
        List<PsiClass> result = new ArrayList<>();

        Collection<VirtualFile> files = FileTypeIndex.getFiles(
                JavaFileType.INSTANCE, scope);

        for (VirtualFile vf : files) {
            PsiFile psiFile = manager.findFile(vf);
            // Files indexed as Java that do not resolve to a Java PSI file are skipped.
            if (!(psiFile instanceof PsiJavaFile)) continue;
            ClassCollector collector = new ClassCollector();
            psiFile.accept(collector);
            result.addAll(collector.getClasses());
        }
        return result;
    }

    /**
     * After this call, submissions are rejected, so extractAll can no longer run.
     */
    public void shutdown() {
        executor.shutdown();
    }

    // ────────────────────────────────────────────────────────────────
    // Visitor that collects PsiClass elements
    // ────────────────────────────────────────────────────────────────

    private static final class ClassCollector extends JavaRecursiveElementVisitor {
        private final List<PsiClass> classes = new ArrayList<>();

        @Override
        public void visitClass(PsiClass aClass) {
            // Each class is added before its children, so outer classes precede their nested,
            // local and anonymous classes.
            classes.add(aClass);
            // Without this call, nested classes would not be visited.
            super.visitClass(aClass);
        }

        public List<PsiClass> getClasses() { return classes; }
    }
}
