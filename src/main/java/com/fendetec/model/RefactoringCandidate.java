/*
 * Immutable scored candidate that ties a detected smell to its feature vector, scores and place in
 * a refactoring order. Sequencing is changed only by withSequencing, which builds a new instance
 * and leaves the old one unchanged.
 */
package com.fendetec.model;

import java.util.Set;

/**
 * RefactoringCandidate — a fully scored remediation unit.
 */
public final class RefactoringCandidate {

    // Identity
    public final String id;
    /**
     * Identity is stored separately from featureVector and not checked against it.
     */
    public final String className;
    public final String qualifiedName;
    public final String filePath;

    // Classification
    public final SmellType smellType;

    // Feature Vector
    public final FeatureVector featureVector;

    // Scoring
    public final double confidenceScore;
    /**
     * priorityTotal is separate from priorityBreakdown.total, and nothing here keeps the two
     * equal.
     */
    public final double priorityTotal;
    public final PriorityBreakdown priorityBreakdown;
    public final MetricDelta metricDelta;

    // Sequencing
    public final int sequenceOrder;
    /**
     * The sets are stored by reference, so a caller that mutates them after construction changes
     * this candidate too.
     */
    public final Set<String> dependencies;
    public final Set<String> dependents;

    public RefactoringCandidate(
            String id,
            String className,
            String qualifiedName,
            String filePath,
            SmellType smellType,
            FeatureVector featureVector,
            double confidenceScore,
            double priorityTotal,
            PriorityBreakdown priorityBreakdown,
            MetricDelta metricDelta,
            int sequenceOrder,
            Set<String> dependencies,
            Set<String> dependents) {

        this.id                = id;
        this.className         = className;
        this.qualifiedName     = qualifiedName;
        this.filePath          = filePath;
        this.smellType         = smellType;
        this.featureVector     = featureVector;
        this.confidenceScore   = confidenceScore;
        this.priorityTotal     = priorityTotal;
        this.priorityBreakdown = priorityBreakdown;
        this.metricDelta       = metricDelta;
        this.sequenceOrder     = sequenceOrder;
        this.dependencies      = dependencies;
        this.dependents        = dependents;
    }

    /** Returns a copy with an updated sequence order and dependency graph. */
    public RefactoringCandidate withSequencing(
            int newOrder,
            Set<String> deps,
            Set<String> dependents) {
        // Copies every field except the three sequencing values; featureVector, priorityBreakdown
        // and metricDelta are shared with the original, not duplicated.
        return new RefactoringCandidate(
                id, className, qualifiedName, filePath, smellType, featureVector,
                confidenceScore, priorityTotal, priorityBreakdown, metricDelta,
                newOrder, deps, dependents);
    }
}
