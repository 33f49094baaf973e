package com.fendetec.engine;

import com.fendetec.extraction.MetricExtractor;
import com.fendetec.model.MetricDelta;
import com.fendetec.model.SmellType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Estimates the effect of applying specific refactorings on a class
 * from its current metrics, without touching the PSI tree.
 */
public final class VirtualRefactorService {

    /**
     * Simulates applying the {@code smellType} recommendation to {@code cls}
     * and returns the delta between current and predicted metrics.
     */
    public MetricDelta simulate(PsiClass cls, SmellType smellType) {
        // PSI reads need the read lock, so the whole simulation, including every metric
        // extraction, runs inside one read action.
        return ReadAction.compute(() -> doSimulate(cls, smellType));
    }

    private MetricDelta doSimulate(PsiClass cls, SmellType smellType) {
        return switch (smellType) {
            case GOD_CLASS      -> simulateExtractClass(cls);
            case FEATURE_ENVY   -> simulateMoveMethod(cls);
            case LONG_METHOD    -> simulateExtractMethod(cls);
        };
    }

    // ────────────────────────────────────────────────────────────────
    // Simulation: Extract Class (splits God Class)
    // ────────────────────────────────────────────────────────────────

    private MetricDelta simulateExtractClass(PsiClass cls) {
        MetricExtractor.RawMetrics before = MetricExtractor.extract(cls);

        // Heuristic: split off ~half the methods into a new class
        int methodCount   = cls.getMethods().length;
        // At least one method is always moved out. With 7 methods, 3 are extracted and 4 kept, so
        // WMC is scaled by 4/7. With 1 method the kept share is 0 and WMC becomes 0.
        int extractCount  = Math.max(1, methodCount / 2);
        int retainedCount = methodCount - extractCount;

        // After: the retained class has fewer methods/lower WMC/lower coupling
        double retainedWMCRatio  = methodCount > 0 ? (double) retainedCount / methodCount : 1.0;
        // For a class with no methods the ratio falls back to 1.0, so WMC is unchanged.
        int wmcAfter  = (int)(before.wmc * retainedWMCRatio);
        // Coupling rises here, so the CBO part of the delta is negative: 4 becomes 5, giving
        // -0.25.
        int cboAfter  = before.cbo + 1;  // +1 for new dependency on extracted class
        double lcomAfter = clamp(before.lcom * 0.45);
        int rfcAfter  = (int)(before.rfc * 0.60);

        return buildDelta(before, wmcAfter, cboAfter, lcomAfter, rfcAfter);
    }

    // ────────────────────────────────────────────────────────────────
    // Simulation: Move Method (cures Feature Envy)
    // ────────────────────────────────────────────────────────────────

    private MetricDelta simulateMoveMethod(PsiClass cls) {
        MetricExtractor.RawMetrics before = MetricExtractor.extract(cls);

        // Count methods referencing external classes more than own members
        int envious = countEnviousMethods(cls);
        // Constructors are in the divisor but are never counted as envious. With 10 methods and 3
        // envious, 0.7 of WMC and RFC is kept.
        double retain = 1.0 - (cls.getMethods().length > 0
                ? (double) envious / cls.getMethods().length : 0);

        int wmcAfter  = (int)(before.wmc * retain);
        // Truncation makes small values drop faster: 3 becomes 2, and 1 becomes 0.
        int cboAfter  = Math.max(0, (int)(before.cbo * 0.75));  // coupling reduces
        double lcomAfter = clamp(before.lcom * 0.80);
        int rfcAfter  = (int)(before.rfc * retain);

        return buildDelta(before, wmcAfter, cboAfter, lcomAfter, rfcAfter);
    }

    // ────────────────────────────────────────────────────────────────
    // Simulation: Extract Method (cures Long Method)
    // ────────────────────────────────────────────────────────────────

    private MetricDelta simulateExtractMethod(PsiClass cls) {
        MetricExtractor.RawMetrics before = MetricExtractor.extract(cls);

        // Count methods that exceed the CC threshold
        long longMethods = Arrays.stream(cls.getMethods())
                .filter(m -> MetricExtractor.cyclomaticComplexity(m) > 10)
                .count();
        // Only methods with complexity strictly above 10 count. With 2 of 8 such methods the
        // factor is 1 + 0.25 * 0.8 = 1.2, so WMC 30 becomes 25. The factor never exceeds 1.8.
        double factor = cls.getMethods().length > 0
                ? (1.0 + (double) longMethods / cls.getMethods().length * 0.8) : 1.0;

        int wmcAfter  = (int)(before.wmc / factor);  // CC spread across extracted methods
        int cboAfter  = before.cbo;        // coupling unchanged
        double lcomAfter = before.lcom;    // cohesion unchanged
        int rfcAfter  = (int)(before.rfc * 0.90);  // slight reduction

        return buildDelta(before, wmcAfter, cboAfter, lcomAfter, rfcAfter);
    }

    // ────────────────────────────────────────────────────────────────
    // Helpers
    // ────────────────────────────────────────────────────────────────

    private static MetricDelta buildDelta(
            MetricExtractor.RawMetrics before,
            int wmcA, int cboA, double lcomA, int rfcA)
    {
        // Each improvement is relative to the current value, and a zero baseline yields 0 rather
        // than a division by zero. A metric that grows gives a negative term.
        double wmcI  = before.wmc > 0  ? (double)(before.wmc  - wmcA)  / before.wmc  : 0;
        double cboI  = before.cbo > 0  ? (double)(before.cbo  - cboA)  / before.cbo  : 0;
        // LCOM is compared as an absolute difference, not as a ratio.
        double lcomI = before.lcom - lcomA;  // LCOM already 0-1
        double rfcI  = before.rfc > 0  ? (double)(before.rfc  - rfcA)  / before.rfc  : 0;

        // Weighted composite improvement score
        double overall = clamp(wmcI * 0.35 + cboI * 0.25 + lcomI * 0.25 + rfcI * 0.15);

        // The composite weights sum to 1. The clamp lifts a negative total, such as one driven by
        // the CBO rise in Extract Class, to 0.
        return new MetricDelta(
                before.wmc, wmcA,
                before.cbo, cboA,
                before.lcom, lcomA,
                before.rfc, rfcA,
                overall);
    }

    /** Counts methods referencing another class more than their own class. */
    private static int countEnviousMethods(PsiClass cls) {
        String ownName = cls.getQualifiedName();
        // Anonymous and local classes have no qualified name, so they report no envious methods.
        if (ownName == null) return 0;
        int count = 0;
        for (PsiMethod method : cls.getMethods()) {
            if (method.isConstructor()) continue;
            Map<String, Integer> external = new HashMap<>();
            int own = 0;
            PsiCodeBlock body = method.getBody();
            // A method without a body has no references, so it is never counted.
            if (body != null) {
                for (PsiReferenceExpression ref :
                        PsiTreeUtil.collectElementsOfType(
                                body, PsiReferenceExpression.class)) {
                    PsiElement resolved = ref.resolve();
                    if (resolved instanceof PsiMember member) {
                        PsiClass container = member.getContainingClass();
                        if (container != null) {
                            // References are tallied per declaring class by qualified name, and
                            // members of this class count as own use.
                            if (ownName.equals(container.getQualifiedName())) own++;
                            else external.merge(container.getQualifiedName(), 1, Integer::sum);
                        }
                    }
                }
            }
            int maxExt = external.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            // Only the single most-referenced foreign class is compared, and it must strictly
            // exceed own uses: 3 external hits against 3 own is not envious.
            if (maxExt > own) count++;
        }
        return count;
    }

    /**
     * Limits a value to [0,1]. It is applied to predicted LCOM and to the composite score.
     */
    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }
}
