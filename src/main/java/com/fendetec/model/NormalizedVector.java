package com.fendetec.model;

/**
 * Normalized Feature Vector — normalized values of a {@link FeatureVector}.
 */
public final class NormalizedVector {

    /**
     * Back-reference to the raw vector, so callers can reach identity fields and unnormalized
     * values.
     */
    public final FeatureVector source;

    // Stage I metrics (normalized)
    public final double wmcN;
    /**
     * The constructor places no bound on these values, so a range such as 0..1 holds only if the
     * caller enforces it.
     */
    public final double cboN;
    public final double lcomN;
    public final double rfcN;
    public final double locN;
    public final double ccMaxN;
    public final double nomN;
    public final double nofN;
    public final double coaN;
    public final double cidaN;

    // Stage II metrics (normalized)
    public final double expertScoreN;
    public final double hotspotScoreN;
    public final double cmScoreN;
    public final double complexityLevelN;
    public final double churnN;
    public final double volatilityN;

    /**
     * Parameters follow the field order; the sixteen trailing doubles can be swapped without a
     * compile error.
     */
    public NormalizedVector(
            FeatureVector source,
            double wmcN, double cboN, double lcomN, double rfcN,
            double locN, double ccMaxN, double nomN, double nofN,
            double coaN, double cidaN,
            double expertScoreN, double hotspotScoreN, double cmScoreN,
            double complexityLevelN, double churnN, double volatilityN) {

        this.source           = source;
        this.wmcN             = wmcN;
        this.cboN             = cboN;
        this.lcomN            = lcomN;
        this.rfcN             = rfcN;
        this.locN             = locN;
        this.ccMaxN           = ccMaxN;
        this.nomN             = nomN;
        this.nofN             = nofN;
        this.coaN             = coaN;
        this.cidaN            = cidaN;
        this.expertScoreN     = expertScoreN;
        this.hotspotScoreN    = hotspotScoreN;
        this.cmScoreN         = cmScoreN;
        this.complexityLevelN = complexityLevelN;
        this.churnN           = churnN;
        this.volatilityN      = volatilityN;
    }
}
