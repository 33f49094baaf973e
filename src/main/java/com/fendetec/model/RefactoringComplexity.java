/*
 * Effort bands, each with a display label and an inclusive minimum and maximum effort.
 */
package com.fendetec.model;

/**
 * RefactoringComplexity — estimated effort band with minimum and maximum effort.
 */
public enum RefactoringComplexity {
    LOW("Low effort", 1, 2),
    MEDIUM("Medium effort", 2, 5),
    HIGH("High effort", 5, 14);

    public final String label;
    /**
     * Adjacent bands share an endpoint: LOW ends at 2, where MEDIUM starts, and MEDIUM ends at 5,
     * where HIGH starts.
     */
    public final int effortMin;
    public final int effortMax;

    RefactoringComplexity(String label, int effortMin, int effortMax) {
        this.label = label;
        this.effortMin = effortMin;
        this.effortMax = effortMax;
    }
}
