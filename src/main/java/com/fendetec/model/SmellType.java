/*
 * The three detectable smells, each with a display name, a one-line description and a suggested
 * refactoring text.
 */
package com.fendetec.model;

/**
 * SmellType — the class of code smell detected.
 */
public enum SmellType {
    /**
     * Constant names are used through their fields here; the texts are for display only.
     */
    GOD_CLASS("God Class", "A class that knows too much or does too much — high WMC, high LCOM, high CBO.", "Extract Class / Extract Delegate"),
    FEATURE_ENVY("Feature Envy", "A method that uses data from other classes more than its own.", "Move Method"),
    LONG_METHOD("Long Method", "A method that is too long to understand or test in isolation.", "Extract Method");

    public final String displayName;
    public final String description;
    /** Suggested refactoring for this smell. */
    public final String refactoringStrategy;

    SmellType(String displayName, String description, String refactoringStrategy) {
        this.displayName = displayName;
        this.description = description;
        this.refactoringStrategy = refactoringStrategy;
    }
}
