package com.fendetec.engine;

import com.fendetec.model.FeatureVector;
import com.fendetec.model.NormalizedVector;
import com.fendetec.model.PriorityBreakdown;
import com.fendetec.model.PriorityTier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Weighted Multi-tool Consensus Algorithm (WMCA) — the core scoring formula
 * of FENDETEC.
 *
 * <p>Given a {@link NormalizedVector} and an optional ML confidence score,
 * computes the final Priority Score and its {@link PriorityBreakdown}.
 *
 * <h3>Formula</h3>
 * <pre>
 *   ImpactScore      = αN · Expert_n  +  (1 − αN) · Hotspot_n
 *   StructuralRisk   = 0.6 · CIDA_n   +  0.4 · CoA_n
 *   Score_total      = ( βN · ImpactScore  +  (1 − βN) · CM_n )
 *                       · ComplexityLevel_n · ConfidenceScore
 *                       + w₁ · StructuralRisk_n
 *                       + w₂ · ΔScore_possible_n
 * </pre>
 *
 * <ul>
 *   <li>ConfidenceScore ∈ [0,1] — trust factor from the ML model.</li>
 *   <li>If no ML model score is available, a heuristic confidence is computed
 *       from tool agreement and structural metric corroboration.</li>
 *   <li>Default weights w₁ = 0.15, w₂ = 0.10, α = 0.55, β = 0.65.</li>
 * </ul>
 */
public final class WMCAEngine {

    // ────────────────────────────────────────────────────────────────
    // Configurable weights
    // ────────────────────────────────────────────────────────────────

    public static final class WMCAWeights {
        /**
         * Alpha and beta each split their blend as w and 1 - w. Values are stored as given, and
         * only the final total is clamped.
         */
        public final double alpha;   // weight of expert vs. hotspot in ImpactScore
        public final double beta;    // weight of ImpactScore vs. CM in TotalPriority
        public final double w1;      // CIDA / CoA structural risk  (default 0.15)
        public final double w2;      // refactoring delta simulation (default 0.10)

        public WMCAWeights(double alpha, double beta, double w1, double w2) {
            this.alpha = alpha;
            this.beta  = beta;
            this.w1    = w1;
            this.w2    = w2;
        }

        /** Default weight values. */
        public static WMCAWeights defaults() {
            // With these defaults the two additive terms can add at most 0.25 to the total.
            return new WMCAWeights(0.55, 0.65, 0.15, 0.10);
        }
    }

    private final WMCAWeights weights;

    public WMCAEngine(WMCAWeights weights) {
        this.weights = weights;
    }

    // ────────────────────────────────────────────────────────────────
    // Core scoring
    // ────────────────────────────────────────────────────────────────

    /**
     * Computes the full {@link PriorityBreakdown} for one normalized vector.
     *
     * @param nv           normalized feature vector (all signals in [0,1])
     * @param mlConfidence ML model confidence score or {@code null} if no model
     * @param deltaScoreN  normalized ΔScore_possible
     */
    public PriorityBreakdown score(NormalizedVector nv, Double mlConfidence, double deltaScoreN) {
        // -1.0 is the sentinel that selects the expert score already in the vector.
        return score(nv, mlConfidence, deltaScoreN, -1.0);
    }

    /**
     * Full WMCA scoring including betweenness centrality.
     *
     * @param centralityEn normalized betweenness centrality EN in [0,1]; pass {@code -1.0} to use
     *                     the EN already embedded in {@link NormalizedVector#expertScoreN}
     */
    public PriorityBreakdown score(NormalizedVector nv, Double mlConfidence,
                                   double deltaScoreN, double centralityEn) {

        // Resolve EN: prefer explicit centrality over the expert-tool EN from NormalizedVector
        double en = centralityEn >= 0 ? centralityEn : nv.expertScoreN;
        double hn = nv.hotspotScoreN;
        double cmn = nv.cmScoreN;
        double cln = nv.complexityLevelN;

        // ConfidenceScore: ML if available, heuristic fallback
        double confidence = (mlConfidence != null)
                ? mlConfidence
                : localConfidenceHeuristic(nv);

        // Equation 1: ImpactScore_N = αN · EN + (1 − αN) · HN
        double impactScore = weights.alpha * en + (1.0 - weights.alpha) * hn;

        // CM_N already computed in NormalizedVector.cmScoreN

        // Equation 2 base: weighted blend of ImpactScore and CM
        double blended = weights.beta * impactScore + (1.0 - weights.beta) * cmn;

        // StructuralRisk: 0.6·CIDA + 0.4·CoA
        double srn = Math.min(1.0, 0.6 * nv.cidaN + 0.4 * nv.coaN);

        // Equation 2: Score_total (context factors w1 & w2 are additive)
        double core = blended * cln * confidence;
        // With defaults, EN 0.8 and HN 0.4 give impact 0.62, and CM 0.5 blends this to 0.578.
        // Complexity 0.5 and confidence 0.6 then give a core of 0.1734. CIDA and CoA of 0.5 give
        // risk 0.5, which adds 0.075, and a delta of 0.3 adds 0.03, for a total of 0.2784. A zero
        // complexity or confidence leaves only the additive terms.
        double ptotal = Math.max(0.0, Math.min(1.0,
                core + weights.w1 * srn + weights.w2 * deltaScoreN));

        // The tier is derived from the clamped total, so it always sees a value in [0,1].
        return new PriorityBreakdown(impactScore, cmn, cln, confidence, srn, deltaScoreN,
                ptotal, PriorityTier.fromScore(ptotal));
    }

    // ────────────────────────────────────────────────────────────────
    // Batch scoring
    // ────────────────────────────────────────────────────────────────

    /**
     * Scores a list of normalized vectors and returns them sorted by
     * Score_total descending.
     *
     * @param vectors       normalized vectors
     * @param mlScores      map of qualifiedName → ML confidence (may be empty)
     * @param deltaMap      map of qualifiedName → normalized ΔScore_possible
     * @param centralityMap map of qualifiedName → normalized centrality
     */
    public List<ScoredVector> rankAll(
            List<NormalizedVector> vectors,
            Map<String, Double> mlScores,
            Map<String, Double> deltaMap,
            Map<String, Double> centralityMap)
    {
        List<ScoredVector> scored = new ArrayList<>();
        for (NormalizedVector nv : vectors) {
            // A missing ML entry yields null, which selects the heuristic confidence.
            Double ml   = mlScores.get(nv.source.qualifiedName);
            // A class without a simulated delta contributes nothing through w2.
            double delta = deltaMap.getOrDefault(nv.source.qualifiedName, 0.0);
            // Without a centrality entry, the -1.0 sentinel falls back to the vector's expert
            // score.
            double cen   = centralityMap.getOrDefault(nv.source.qualifiedName, -1.0);
            PriorityBreakdown pb = score(nv, ml, delta, cen);
            scored.add(new ScoredVector(nv, pb));
        }
        // Sorts highest total first. List.sort is stable, so equal totals keep the input order.
        scored.sort((a, b) -> Double.compare(b.breakdown.total, a.breakdown.total));
        return scored;
    }

    /** Convenience overload without centrality. */
    public List<ScoredVector> rankAll(
            List<NormalizedVector> vectors,
            Map<String, Double> mlScores,
            Map<String, Double> deltaMap)
    {
        // An empty map sends every class down the expert-score fallback for EN.
        return rankAll(vectors, mlScores, deltaMap, Collections.emptyMap());
    }

    // ────────────────────────────────────────────────────────────────
    // Helpers
    // ────────────────────────────────────────────────────────────────

    /**
     * Heuristic confidence when no ML model is available.
     *
     * <p>Confidence is a <em>trust factor</em> [0,1] — not an input signal — so it should
     * represent how reliable the tool detections + metric corroboration are.
     * A high score means: multiple tools agree AND structural metrics confirm the issue.
     */
    private double localConfidenceHeuristic(NormalizedVector nv) {
        // Tool agreement: fraction of 4 tools that detected the class
        FeatureVector fv = nv.source;
        double[] toolMaxes = {
            fv.jDeodorantSignals.values().stream().mapToDouble(Double::doubleValue).max().orElse(0),
            fv.iPlasmaSignals.values().stream().mapToDouble(Double::doubleValue).max().orElse(0),
            fv.designiteSignals.values().stream().mapToDouble(Double::doubleValue).max().orElse(0),
            fv.jspIritSignals.values().stream().mapToDouble(Double::doubleValue).max().orElse(0)
        };
        // A tool counts as agreeing only when its strongest signal exceeds 0.4. A tool with no
        // signals scores 0 and does not count.
        long toolsDetecting = Arrays.stream(toolMaxes).filter(v -> v > 0.4).count();
        // Two detecting tools give 0.5, which contributes 0.3. WMC, LCOM and CBO all at 0.5 give
        // corroboration of 0.5, which contributes 0.2, for a confidence of 0.5.
        double agreementScore = toolsDetecting / 4.0;

        // Metric corroboration: high WMC + LCOM + CBO together = convergent structural evidence
        double metricCorroboration = (nv.wmcN * 0.3 + nv.lcomN * 0.4 + nv.cboN * 0.3);

        // Combine: tool agreement weighs 60%, metric corroboration 40%
        return Math.max(0, Math.min(1, agreementScore * 0.6 + metricCorroboration * 0.4));
    }

    // ────────────────────────────────────────────────────────────────
    // Result type
    // ────────────────────────────────────────────────────────────────

    /** Holds the original vector and its breakdown. */
    public static final class ScoredVector {
        public final NormalizedVector    nv;
        public final PriorityBreakdown   breakdown;

        /**
         * Only code in this package can create instances; here, rankAll does.
         */
        ScoredVector(NormalizedVector nv, PriorityBreakdown breakdown) {
            this.nv        = nv;
            this.breakdown = breakdown;
        }
    }
}
