/*
 * Immutable record of the six scoring terms behind a candidate's priority, with the combined total
 * and its tier.
 */
package com.fendetec.model;

/**
 * PriorityBreakdown — the 6-term scoring breakdown.
 */
public final class PriorityBreakdown {

    public final double structuralImpactScore;
    public final double evolutionaryScore;
    public final double complexityLevel;
    public final double confidenceScore;
    public final double refactoringROI;
    public final double metricDeltaScore;

    /**
     * total and tier are stored as passed; neither is recomputed here, so callers must keep them
     * consistent, for example tier = PriorityTier.fromScore(total).
     */
    public final double total;
    public final PriorityTier tier;

    public PriorityBreakdown(double structuralImpactScore, double evolutionaryScore,
            double complexityLevel, double confidenceScore, double refactoringROI,
            double metricDeltaScore, double total, PriorityTier tier) {
        this.structuralImpactScore = structuralImpactScore;
        this.evolutionaryScore     = evolutionaryScore;
        this.complexityLevel       = complexityLevel;
        this.confidenceScore       = confidenceScore;
        this.refactoringROI        = refactoringROI;
        this.metricDeltaScore      = metricDeltaScore;
        this.total                 = total;
        this.tier                  = tier;
    }
}
