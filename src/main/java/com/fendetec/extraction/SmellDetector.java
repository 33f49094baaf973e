/*
 * Turns a class's raw metrics and PSI into smell scores between 0 and 1, grouped into four
 * string-keyed maps inside SmellSignals. The detect method runs three heuristic groups under a
 * ReadAction, because feature-envy and long-method checks walk PSI; the fourth map is always
 * empty. Each heuristic mixes normalized metrics, squashes them with a sigmoid where used, and
 * keeps a smell only above 0.30. SmellSignals then reduces the maps either to one mean score or to
 * the SmellType with the largest summed score.
 */
package com.fendetec.extraction;

import com.fendetec.model.SmellType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// =============================================================================
// Heuristic Smell Detector
// Simulates JDeodorant, iPlasma, DesigniteJava, JSpIRIT using metric heuristics
// =============================================================================
public final class SmellDetector {

    private SmellDetector() {}

    // ── Signal containers (tool → {smellName → 0..1}) ─────────────────────────
    public static final class SmellSignals {
        /**
         * Keys are smell names matched against SmellType names. Values are the scores that passed
         * each heuristic's cut-off.
         */
        public final Map<String, Double> jDeodorant;
        public final Map<String, Double> iPlasma;
        public final Map<String, Double> designite;
        public final Map<String, Double> jspIrit;

        public SmellSignals(Map<String,Double> jd, Map<String,Double> ip,
                             Map<String,Double> ds, Map<String,Double> jr) {
            // These are read-only views over the caller's maps, not copies.
            this.jDeodorant = Collections.unmodifiableMap(jd);
            this.iPlasma    = Collections.unmodifiableMap(ip);
            this.designite  = Collections.unmodifiableMap(ds);
            this.jspIrit    = Collections.unmodifiableMap(jr);
        }

        /** Mean score across all tools. */
        public double aggregatedExpertScore() {
            // This is the mean over individual entries, not over maps. For example, scores {0.8},
            // {0.6}, {} and {} give 0.7. Empty maps do not pull the mean down, and no entries at
            // all gives 0.
            List<Double> all = new ArrayList<>();
            all.addAll(jDeodorant.values()); all.addAll(iPlasma.values());
            all.addAll(designite.values());  all.addAll(jspIrit.values());
            return all.isEmpty() ? 0 : all.stream().mapToDouble(d -> d).average().orElse(0);
        }

        /** Return the most-strongly-detected smell type. */
        public SmellType dominantSmellType() {
            Map<String, Double> combined = new HashMap<>();
            for (Map<String, Double> m : List.of(jDeodorant, iPlasma, designite, jspIrit))
                m.forEach((k, v) -> combined.merge(k, v, Double::sum));
            return combined.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(e -> {
                        for (SmellType t : SmellType.values())
                            if (t.name().replace("_"," ").equalsIgnoreCase(e.getKey().replace("_"," ")))
                                return t;
                        return SmellType.GOD_CLASS;
                    })
                    .orElse(null);
        }
    }

    // ── Main detection entry point ────────────────────────────────────────────

    public static SmellSignals detect(PsiClass psiClass, MetricExtractor.RawMetrics m) {
        // The metrics argument is expected to come from MetricExtractor.extract for the same
        // class.
        return ReadAction.compute(() -> new SmellSignals(
            detectJDeodorantSmells(psiClass, m),
            detectIPlasmaSmells(psiClass, m),
            detectDesigniteSmells(psiClass, m),
            Collections.emptyMap()  // JSpIRIT: no signals
        ));
    }

    // ── JDeodorant heuristics ─────────────────────────────────────────────────

    private static Map<String, Double> detectJDeodorantSmells(PsiClass cls, MetricExtractor.RawMetrics m) {
        Map<String, Double> signals = new HashMap<>();

        // God Class: weighted WMC + LCOM + CBO
        double godClass = sigmoid(
            0.4 * norm(m.wmc, 0, 80) +
            0.4 * m.lcom +
            0.2 * norm(m.cbo, 0, 30)
        );
        // Example: wmc 40, lcom 0.5 and cbo 15 weigh in at 0.5, which the sigmoid maps to 0.5, so
        // it is kept. The 0.30 cut-off corresponds to a weighted input of about 0.36.
        if (godClass > 0.30) signals.put("GOD_CLASS", godClass);

        // Feature Envy: external class references > own references
        double featureEnvy = detectFeatureEnvy(cls);
        // This is a raw fraction of methods with no sigmoid, so it passes once more than 30% of
        // methods show envy.
        if (featureEnvy > 0.30) signals.put("FEATURE_ENVY", featureEnvy);

        // Long Method: share of methods with > 30 statements or CC > 10
        double longMethod = detectLongMethod(cls);
        if (longMethod > 0.30) signals.put("LONG_METHOD", longMethod);

        return signals;
    }

    // ── iPlasma heuristics ────────────────────────────────────────────────────

    private static Map<String, Double> detectIPlasmaSmells(PsiClass cls, MetricExtractor.RawMetrics m) {
        Map<String, Double> signals = new HashMap<>();

        // Brain Class: High WMC + High LCOM + root class
        double blob = sigmoid(
            0.35 * norm(m.wmc, 0, 100) +
            0.35 * m.lcom +
            0.30 * (m.dit == 0 ? 1.0 : 0.2)  // root class
        );
        if (blob > 0.30) signals.put("GOD_CLASS", blob);

        return signals;
    }

    // ── DesigniteJava heuristics ──────────────────────────────────────────────

    private static Map<String, Double> detectDesigniteSmells(PsiClass cls, MetricExtractor.RawMetrics m) {
        Map<String, Double> signals = new HashMap<>();

        // Multifaceted Abstraction: high LCOM + coupling + WMC
        double multi = sigmoid(
            0.5 * m.lcom +
            0.3 * norm(m.cbo, 0, 25) +
            0.2 * norm(m.wmc, 0, 60)
        );
        // The same key as the other groups means dominantSmellType adds this score to theirs.
        if (multi > 0.30) signals.put("GOD_CLASS", multi); // surfaces as GOD_CLASS in dominant

        return signals;
    }

    // ── Feature Envy detection ────────────────────────────────────────────────

    private static double detectFeatureEnvy(PsiClass cls) {
        String ownName = cls.getQualifiedName();
        if (ownName == null) return 0;

        int envyMethods = 0, totalMethods = 0;
        for (PsiMethod method : cls.getMethods()) {
            if (method.isConstructor()) continue;
            // Methods without a body are counted in the denominator before the skip below, so they
            // lower the envy share.
            totalMethods++;

            // Count references to own class vs. other classes
            Map<String, Integer> externalRefs = new HashMap<>();
            int ownRefs = 0;
            PsiCodeBlock body = method.getBody();
            if (body == null) continue;

            for (PsiReferenceExpression ref :
                    PsiTreeUtil.collectElementsOfType(body, PsiReferenceExpression.class)) {
                PsiElement r = ref.resolve();
                if (r instanceof PsiMember pm) {
                    PsiClass ct = pm.getContainingClass();
                    if (ct == null) continue;
                    String fqn = ct.getQualifiedName();
                    // Each resolved member reference counts toward its declaring class. java.lang
                    // classes and classes without a qualified name count toward neither side.
                    if (ownName.equals(fqn)) ownRefs++;
                    else if (fqn != null && !fqn.startsWith("java.lang"))
                        externalRefs.merge(fqn, 1, Integer::sum);
                }
            }
            // Envy if any single external class used more than own class (≥ 3 refs)
            int maxExternal = externalRefs.values().stream().mapToInt(i -> i).max().orElse(0);
            // Example: 4 references to one external class against 2 own references counts as envy.
            // 3 against 3, or 2 against 0, does not.
            if (maxExternal > ownRefs && maxExternal >= 3) envyMethods++;
        }
        return totalMethods == 0 ? 0 : (double) envyMethods / totalMethods;
    }

    // ── Long Method detection ─────────────────────────────────────────────────

    private static double detectLongMethod(PsiClass cls) {
        PsiMethod[] methods = Arrays.stream(cls.getMethods())
                .filter(m -> !m.isConstructor()).toArray(PsiMethod[]::new);
        if (methods.length == 0) return 0;
        long longOnes = Arrays.stream(methods).filter(m -> {
            // Only top-level statements of the body are counted, so statements inside nested
            // blocks do not add.
            int lines = m.getBody() != null ? m.getBody().getStatements().length : 0;
            // Proxy: >30 statements OR CC > 10
            return lines > 30 || MetricExtractor.cyclomaticComplexity(m) > 10;
        }).count();
        // The share is tripled before the sigmoid. 1 long method in 10 gives 0.3, about 0.23,
        // below the cut-off. 2 in 10 gives 0.6, about 0.65. No long methods still yields about
        // 0.05.
        return sigmoid((double) longOnes / methods.length * 3.0);
    }

    // ── Math helpers ──────────────────────────────────────────────────────────

    static double norm(int val, int min, int max) {
        if (max == min) return 0;
        // This is linear scaling clamped to [0, 1]. norm(40, 0, 80) is 0.5 and norm(120, 0, 80) is
        // 1.
        return Math.max(0, Math.min(1, (double)(val - min) / (max - min)));
    }

    /**
     * Sample values: sigmoid(0) ≈ 0.047, sigmoid(0.5) = 0.5 and sigmoid(1) ≈ 0.953.
     */
    static double sigmoid(double x) {
        // Steepness 6 centered at 0.5 → output near 0/1 for clear cases
        return 1.0 / (1.0 + Math.exp(-6.0 * (x - 0.5)));
    }

}
