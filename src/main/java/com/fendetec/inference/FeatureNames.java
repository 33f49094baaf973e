/*
 * Defines the fixed column order of the 23-value model input and fills one row of it from a
 * FeatureVector. The IDX_ constants are positions in that row, N_FEATURES is its width, and the
 * node-name constants must match the names inside the exported ONNX graphs that read the row.
 * toInputTensor is the only method that fills this layout, so a model trained on a different
 * column order would read the wrong values without any error.
 */
package com.fendetec.inference;

import com.fendetec.model.FeatureVector;

import java.util.Map;

/**
 * Canonical feature names and tensor layout.
 *
 * 23 features — structural metrics (11) + smell top-1 per source (4) + Git (4)
 * + epistemic (3) + derived (1).
 */
public final class FeatureNames {
    private FeatureNames() {}

    // Moose / Structural (11)
    public static final int IDX_WMC              = 0;
    public static final int IDX_CBO              = 1;
    public static final int IDX_LCOM             = 2;
    public static final int IDX_RFC              = 3;
    public static final int IDX_DIT              = 4;
    public static final int IDX_LOC              = 5;
    public static final int IDX_CC_MAX           = 6;
    public static final int IDX_NOM              = 7;
    public static final int IDX_NOF              = 8;
    public static final int IDX_CIDA             = 9;
    public static final int IDX_COA              = 10;

    // Independent Smell Signals — max score per source (4)
    public static final int IDX_JDEODORANT_TOP   = 11;
    public static final int IDX_IPLASMA_TOP      = 12;
    public static final int IDX_DESIGNITE_TOP    = 13;
    public static final int IDX_JSPIRIT_TOP      = 14;

    // Git Temporal (4)
    public static final int IDX_CODE_CHURN       = 15;
    public static final int IDX_VOLATILITY       = 16;
    public static final int IDX_BUG_FIX_RATIO    = 17;
    public static final int IDX_AUTHOR_COUNT     = 18;

    // Epistemic (3)
    public static final int IDX_EXPERT_SCORE     = 19;
    public static final int IDX_HOTSPOT_SCORE    = 20;
    public static final int IDX_CM_SCORE         = 21;

    // Derived (1)
    public static final int IDX_COMPLEXITY_LEVEL = 22;

    /**
     * Must equal the highest index plus one; IDX_COMPLEXITY_LEVEL at 22 is the last column, giving
     * 23.
     */
    public static final int N_FEATURES = 23;

    // ONNX input/output node names
    public static final String INPUT_NODE  = "float_input";
    public static final String OUTPUT_LABEL = "output_label";

    /**
     * Name of the output node that MoEModelRunner reads as a [negative, positive] probability pair
     * per row; exported models must use this name.
     */
    public static final String OUTPUT_PROBA = "output_probability";

    /** Index of the "positive" class in the probability output tensor [neg, pos]. */
    public static final int POSITIVE_CLASS_INDEX = 1;

    /**
     * Converts a FeatureVector to a float[1][N_FEATURES] tensor.
     *
     * @param fv         single-class FeatureVector
     * @param maxCommits normalization ceiling for bugFixRatio
     */
    public static float[][] toInputTensor(
            FeatureVector fv, int maxCommits) {
        // The outer dimension of 1 makes a batch holding a single row, one class per tensor.
        float[][] t = new float[1][N_FEATURES];
        float[]   v = t[0];

        v[IDX_WMC]            = fv.wmc;
        v[IDX_CBO]            = fv.cbo;
        v[IDX_LCOM]           = (float) fv.lcom;
        v[IDX_RFC]            = fv.rfc;
        v[IDX_DIT]            = fv.dit;
        v[IDX_LOC]            = fv.loc;
        v[IDX_CC_MAX]         = fv.ccMax;
        v[IDX_NOM]            = fv.nom;
        v[IDX_NOF]            = fv.nof;
        v[IDX_CIDA]           = (float) fv.cida;
        v[IDX_COA]            = fv.coa;

        // Each smell source collapses to its highest score, and an empty map gives 0.0.
        v[IDX_JDEODORANT_TOP] = (float) topSignal(fv.jDeodorantSignals);
        v[IDX_IPLASMA_TOP]    = (float) topSignal(fv.iPlasmaSignals);
        v[IDX_DESIGNITE_TOP]  = (float) topSignal(fv.designiteSignals);
        v[IDX_JSPIRIT_TOP]    = (float) topSignal(fv.jspIritSignals);

        v[IDX_CODE_CHURN]     = (float) fv.codeChurn;
        v[IDX_VOLATILITY]     = (float) fv.volatility;

        // Example: 30 bug-fix commits with maxCommits 100 give 0.3. With maxCommits 0 or negative,
        // the fallback divides by 10, so 4 commits give 0.4 and 25 give 1.0. The cast on
        // bugFixCommits forces float division in the first branch.
        float ratio = maxCommits > 0
                ? (float) fv.bugFixCommits / maxCommits
                : (float) Math.min(1.0, fv.bugFixCommits / 10.0);
        // Clamps the first branch too, so 150 commits over a ceiling of 100 yield 1.0 rather than
        // 1.5.
        v[IDX_BUG_FIX_RATIO]  = Math.min(1.0f, ratio);
        v[IDX_AUTHOR_COUNT]   = fv.authorCount;

        v[IDX_EXPERT_SCORE]   = (float) fv.expertScore;
        v[IDX_HOTSPOT_SCORE]  = (float) fv.hotspotScore;
        v[IDX_CM_SCORE]       = (float) fv.cmScore;

        v[IDX_COMPLEXITY_LEVEL] = (float) fv.complexityLevel;

        return t;
    }

    /**
     * Shared by all four smell columns; an empty signal map gives 0.0.
     */
    private static double topSignal(Map<String, Double> signals) {
        return signals.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0);
    }
}
