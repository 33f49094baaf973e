package com.fendetec.model;

/**
 * PriorityTier — categorical severity tier derived from the total P_score.
 *
 *   CRITICAL  P_score ≥ 0.75
 *   HIGH      P_score ≥ 0.50
 *   MEDIUM    P_score ≥ 0.25
 *   LOW       P_score <  0.25
 */
public enum PriorityTier {
    CRITICAL("Critical", "#FF4444"),
    HIGH("High", "#FF8C00"),
    MEDIUM("Medium", "#FFC107"),
    LOW("Low", "#4CAF50");

    public final String label;
    public final String color;

    PriorityTier(String label, String color) {
        this.label = label;
        this.color = color;
    }

    /** Determine the tier from a total P_score value. */
    public static PriorityTier fromScore(double pScore) {
        // Thresholds are tested from highest to lowest and the first match wins. For example,
        // exactly 0.50 is HIGH. NaN fails every comparison and ends up LOW.
        if (pScore >= 0.75) return CRITICAL;
        if (pScore >= 0.50) return HIGH;
        if (pScore >= 0.25) return MEDIUM;
        return LOW;
    }
}
