package com.fendetec.model;

/**
 * MetricDelta — metric values before and after a refactoring.
 *
 * <p>Records the BEFORE/AFTER values of each metric and the resulting
 * ΔWMC, ΔCBO, ΔLCOM, ΔRFC signals.
 */
public final class MetricDelta {

    // ── Before ─────────────────────────────────────────────────────────────
    public final int    wmcBefore;
    public final int    cboBefore;
    public final double lcomBefore;
    public final int    rfcBefore;

    // ── After ──────────────────────────────────────────────────────────────
    public final int    wmcAfter;
    public final int    cboAfter;
    public final double lcomAfter;
    public final int    rfcAfter;

    // ── Derived signals ───────────────────────────────────────────────────
    /** ΔWMC — after minus before. */
    public int    wmcDelta()  { return wmcAfter  - wmcBefore;  }
    /** ΔCBO — after minus before. */
    public int    cboDelta()  { return cboAfter  - cboBefore;  }
    /** ΔLCOM — after minus before. */
    public double lcomDelta() { return lcomAfter - lcomBefore; }
    /** ΔRFC — after minus before. */
    public int    rfcDelta()  { return rfcAfter  - rfcBefore;  }

    /** Composite improvement score. */
    public final double overallImprovementScore;

    /**
     * The parameters interleave before/after pairs, which differs from the field order. Swapping
     * two ints of the same kind still compiles.
     */
    public MetricDelta(
            int wmcBefore,    int wmcAfter,
            int cboBefore,    int cboAfter,
            double lcomBefore, double lcomAfter,
            int rfcBefore,    int rfcAfter,
            double overallImprovementScore) {

        this.wmcBefore                = wmcBefore;
        this.wmcAfter                 = wmcAfter;
        this.cboBefore                = cboBefore;
        this.cboAfter                 = cboAfter;
        this.lcomBefore               = lcomBefore;
        this.lcomAfter                = lcomAfter;
        this.rfcBefore                = rfcBefore;
        this.rfcAfter                 = rfcAfter;
        this.overallImprovementScore  = overallImprovementScore;
    }

    /** Human-readable summary of the non-zero deltas. */
    public String summary() {
        StringBuilder sb = new StringBuilder();
        if (wmcDelta() != 0)    sb.append("WMC ").append(delta(wmcDelta())).append("  ");
        if (cboDelta() != 0)    sb.append("CBO ").append(delta(cboDelta())).append("  ");
        // LCOM is a 0..1 fraction, so its delta is shown in whole percent as the metric tables do:
        // -0.5 shows as "▼50%".
        if (lcomDelta() != 0.0) sb.append("LCOM ").append(delta((int) Math.round(lcomDelta() * 100))).append("%  ");
        if (rfcDelta() != 0)    sb.append("RFC ").append(delta(rfcDelta()));
        // Trim drops the trailing spaces left when RFC is unchanged. If all deltas are zero, the
        // result has no text.
        return sb.toString().trim();
    }

    private static String delta(int d) {
        // Zero or positive values get "▲" and negative values get "▼" followed by the magnitude,
        // e.g. -3 gives "▼3".
        return d < 0 ? "▼" + (-d) : "▲" + d;
    }
}
