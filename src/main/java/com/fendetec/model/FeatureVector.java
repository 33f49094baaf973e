/*
 * Immutable per-class or per-method record of raw features that the analysis stages fill in and
 * that later model types carry along. Every field is public and final, and the constructor stores
 * each argument as given, with no checks, so null strings or maps and out-of-range numbers pass
 * through unchanged. The four signal maps are kept as the caller's own references, so `final`
 * fixes only the reference and later changes to those maps show through here.
 */
package com.fendetec.model;

import java.util.Map;

/**
 * Feature Vector V — raw extracted features for a single class or method.
 *
 * <p>V captures:
 * <ul>
 *   <li><b>Static metrics</b>: WMC, CBO, LCOM, RFC, DIT, CC, LOC and related counts</li>
 *   <li><b>JDeodorant</b> signals</li>
 *   <li><b>iPlasma</b> signals</li>
 *   <li><b>DesigniteJava / JSpIRIT</b> signals</li>
 *   <li><b>Git mining</b>: code churn, volatility, bug-fix commits, author count, CM_score</li>
 * </ul>
 */
public final class FeatureVector {

    // ── Identity ───────────────────────────────────────────────────────────
    public final String className;
    /**
     * Identity strings are copied as given; nothing checks that className matches the last segment
     * of qualifiedName.
     */
    public final String qualifiedName;
    public final String filePath;

    // ── Stage I: Metrics ──────────────────────────────────────────────────
    public final int wmc;
    public final int cbo;
    public final double lcom;
    public final int rfc;
    public final int dit;
    public final int loc;
    /**
     * ccMax holds a single maximum value, not a sum.
     */
    public final int ccMax;
    public final int nom;
    public final int nof;
    public final int coa;
    public final double cida;

    // ── Stage I: External Tool Signals ────────────────────────────────────
    public final Map<String, Double> jDeodorantSignals;
    public final Map<String, Double> iPlasmaSignals;
    public final Map<String, Double> designiteSignals;
    public final Map<String, Double> jspIritSignals;

    // ── Stage II: Git Mining Enrichment ───────────────────────────────────
    public final double codeChurn;
    public final double volatility;
    public final int bugFixCommits;
    public final int authorCount;
    public final double expertScore;
    public final double hotspotScore;
    public final double cmScore;
    public final double complexityLevel;

    /**
     * Many adjacent parameters share a type (int or double), so swapping two arguments compiles
     * and is stored silently; keep the call order in step with the field order.
     */
    public FeatureVector(
            String className,
            String qualifiedName,
            String filePath,
            int wmc, int cbo, double lcom, int rfc, int dit, int loc, int ccMax,
            int nom, int nof, int coa, double cida,
            Map<String, Double> jDeodorantSignals,
            Map<String, Double> iPlasmaSignals,
            Map<String, Double> designiteSignals,
            Map<String, Double> jspIritSignals,
            double codeChurn,
            double volatility,
            int bugFixCommits,
            int authorCount,
            double expertScore,
            double hotspotScore,
            double cmScore,
            double complexityLevel) {

        this.className         = className;
        this.qualifiedName     = qualifiedName;
        this.filePath          = filePath;
        this.wmc               = wmc;
        this.cbo               = cbo;
        this.lcom              = lcom;
        this.rfc               = rfc;
        this.dit               = dit;
        this.loc               = loc;
        this.ccMax             = ccMax;
        this.nom               = nom;
        this.nof               = nof;
        this.coa               = coa;
        this.cida              = cida;
        this.jDeodorantSignals = jDeodorantSignals;
        this.iPlasmaSignals    = iPlasmaSignals;
        this.designiteSignals  = designiteSignals;
        this.jspIritSignals    = jspIritSignals;
        this.codeChurn         = codeChurn;
        this.volatility        = volatility;
        this.bugFixCommits     = bugFixCommits;
        this.authorCount       = authorCount;
        this.expertScore       = expertScore;
        this.hotspotScore      = hotspotScore;
        this.cmScore           = cmScore;
        this.complexityLevel   = complexityLevel;
    }
}
