package com.fendetec.engine;

import com.fendetec.model.FeatureVector;
import com.fendetec.model.NormalizedVector;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Calibrates and applies max-based ({@code [0, 1]}) normalization to
 * raw feature vectors prior to ranking.
 *
 * <p>Each metric is normalized independently across the candidate set so that
 * metrics with different scales (e.g., LOC in the thousands vs. CIDA in [0,1])
 * become comparable.
 *
 * <p>The normalization bounds are computed once per batch via
 * {@link #calibrate(List)} and stored atomically, then reused for every
 * {@link #normalize(FeatureVector)} call in the same batch — avoiding repeated
 * collection scans in hot paths.
 */
public final class NormalizationRegistry {

  // ── Normalization bounds (calibrated per batch) ───────────────────────────

  public static final class Bounds {
    // Structural
    final int    wmcMax, cboMax, rfcMax, locMax, ccMaxMax, nomMax, nofMax, coaMax;

    // Expert / hotspot / CM / complexity / churn / volatility
    // lcom and cida are already in [0,1] — no bounds needed.
    final double expertMax, hotspotMax, cmMax, complexityMax, churnMax, volatilityMax;

    Bounds(
        int wmcMax, int cboMax, int rfcMax, int locMax, int ccMaxMax,
        int nomMax, int nofMax, int coaMax,
        double expertMax, double hotspotMax, double cmMax,
        double complexityMax, double churnMax, double volatilityMax) {
      this.wmcMax           = wmcMax;
      this.cboMax           = cboMax;
      this.rfcMax           = rfcMax;
      this.locMax           = locMax;
      this.ccMaxMax         = ccMaxMax;
      this.nomMax           = nomMax;
      this.nofMax           = nofMax;
      this.coaMax           = coaMax;
      this.expertMax        = expertMax;
      this.hotspotMax       = hotspotMax;
      this.cmMax            = cmMax;
      this.complexityMax    = complexityMax;
      this.churnMax         = churnMax;
      this.volatilityMax    = volatilityMax;
    }
  }

  /**
   * Before calibration, integer metrics are capped at 1 as-is. Double metrics are divided by
   * 0.001, so any value of 0.001 or more becomes 1.
   */
  private final AtomicReference<Bounds> bounds =
      new AtomicReference<>(new Bounds(1,1,1,1,1,1,1,1, 0.001,0.001,0.001, 0.001,0.001,0.001));

  // ── Public API ────────────────────────────────────────────────────────────

  /**
   * Calibrates normalization bounds from the full candidate set.
   * Until called, {@link #normalize(FeatureVector)} uses default bounds.
   */
  public void calibrate(List<FeatureVector> vectors) {
    // An empty batch keeps whatever bounds were set before.
    if (vectors.isEmpty()) return;
    // All bounds are published in a single set, so a concurrent normalize sees either the old set
    // or the new one, never a mix.
    bounds.set(new Bounds(
        vectors.stream().mapToInt(v -> v.wmc).max().orElse(1),
        vectors.stream().mapToInt(v -> v.cbo).max().orElse(1),
        vectors.stream().mapToInt(v -> v.rfc).max().orElse(1),
        vectors.stream().mapToInt(v -> v.loc).max().orElse(1),
        vectors.stream().mapToInt(v -> v.ccMax).max().orElse(1),
        vectors.stream().mapToInt(v -> v.nom).max().orElse(1),
        vectors.stream().mapToInt(v -> v.nof).max().orElse(1),
        vectors.stream().mapToInt(v -> v.coa).max().orElse(1),
        Math.max(0.001, vectors.stream().mapToDouble(v -> v.expertScore).max().orElse(0.001)),
        Math.max(0.001, vectors.stream().mapToDouble(v -> v.hotspotScore).max().orElse(0.001)),
        Math.max(0.001, vectors.stream().mapToDouble(v -> v.cmScore).max().orElse(0.001)),
        Math.max(0.001, vectors.stream().mapToDouble(v -> v.complexityLevel).max().orElse(0.001)),
        Math.max(0.001, vectors.stream().mapToDouble(v -> v.codeChurn).max().orElse(0.001)),
        Math.max(0.001, vectors.stream().mapToDouble(v -> v.volatility).max().orElse(0.001))
    ));
  }

  /** Normalizes a single FeatureVector using the most recently calibrated bounds. */
  public NormalizedVector normalize(FeatureVector fv) {
    // Read once, so one vector is normalized against a single consistent set of bounds.
    Bounds b = bounds.get();
    return new NormalizedVector(
        fv,
        // Structural (normalized against batch max)
        clamp(fv.wmc,       b.wmcMax),
        clamp(fv.cbo,       b.cboMax),
        clamp(fv.lcom),                   // already in [0,1]
        clamp(fv.rfc,       b.rfcMax),
        clamp(fv.loc,       b.locMax),
        clamp(fv.ccMax,     b.ccMaxMax),
        clamp(fv.nom,       b.nomMax),
        clamp(fv.nof,       b.nofMax),
        clamp(fv.coa,       b.coaMax),
        clamp(fv.cida),                   // already in [0,1]
        // Org dynamics
        clamp(fv.expertScore   / b.expertMax),
        clamp(fv.hotspotScore  / b.hotspotMax),
        clamp(fv.cmScore       / b.cmMax),
        // Cognitive de-obfuscation
        clamp(fv.complexityLevel / b.complexityMax),
        clamp(fv.codeChurn       / b.churnMax),
        clamp(fv.volatility      / b.volatilityMax)
    );
  }

  // ── Helpers ───────────────────────────────────────────────────────────────

  // A batch max of 0 means every value is 0; avoid the 0/0 NaN
  private static double clamp(int v, int max)       { return max <= 0 ? 0.0 : Math.max(0.0, Math.min(1.0, (double) v / max)); }
  private static double clamp(double v, int max)    { return Math.max(0.0, Math.min(1.0, v / max)); }
  private static double clamp(double v)             { return Math.max(0.0, Math.min(1.0, v)); }
}
