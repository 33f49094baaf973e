package com.fendetec.engine;

import com.fendetec.model.NormalizedVector;
import com.fendetec.model.RefactoringCandidate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns a {@link NormalizedVector} into a ranked list of human-readable
 * metric insights.
 *
 * The goal is to answer "Why was this flagged?" in plain language so developers
 * do not need to guess which metric triggered the alert.
 *
 * <p>Insights are ranked by the metric's normalized value, and only metrics
 * at or above {@link #ELEVATED_THRESHOLD} are surfaced.
 */
public final class SmellExplainer {

  /** Normalized-value threshold — metrics at or above this value are surfaced as insights. */
  public static final double ELEVATED_THRESHOLD = 0.65;

  /**
   * The class holds only static methods and is never instantiated.
   */
  private SmellExplainer() {}

  /**
   * A ranked insight about one metric.
   *
   * @param metricKey    machine key (e.g. "wmc", "hotspotScore")
   * @param normalizedValue the actual normalized value [0,1]
   * @param title        short bold label (e.g. "High Method Complexity")
   * @param implication  developer-facing explanation of practical impact
   */
  public record MetricInsight(
      String metricKey,
      double normalizedValue,
      String title,
      String implication
  ) {}

  /**
   * Generates a ranked list of insights for the given normalized vector.
   * Only metrics whose value reaches {@link #ELEVATED_THRESHOLD} are
   * included. Returns at most {@code maxInsights} entries, sorted by descending
   * normalized value.
   */
  public static List<MetricInsight> topInsights(NormalizedVector nv, int maxInsights) {
    List<MetricInsight> all = new ArrayList<>();

    // The order of these calls is the tie order: List.sort is stable, so equal values keep this
    // listing order.
    candidate(all, "wmc",  nv.wmcN,  "High Method Complexity",
        "This class defines many complex methods, making it hard to understand and test.");

    candidate(all, "cbo",  nv.cboN,  "Excessive Coupling",
        "This class depends on many others — changes elsewhere break it easily.");

    candidate(all, "lcom", nv.lcomN, "Low Cohesion",
        "Its methods share few fields, suggesting the class does too many unrelated things.");

    candidate(all, "rfc",  nv.rfcN,  "Wide Response Set",
        "This class is responsible for a very large number of method interactions.");

    candidate(all, "loc",  nv.locN,  "Large Class",
        "The class is physically very large — a strong signal it should be split.");

    candidate(all, "ccMax", nv.ccMaxN, "Complex Method Present",
        "At least one method has very high cyclomatic complexity — a defect risk.");

    candidate(all, "nom",  nv.nomN,  "Too Many Methods",
        "Unusually high method count — consider whether responsibilities can be separated.");

    candidate(all, "nof",  nv.nofN,  "Too Many Fields",
        "High field count often indicates data accumulated from multiple concerns.");

    candidate(all, "cida", nv.cidaN, "Over-exposed Interface",
        "Most methods are public, increasing the security and maintenance surface area.");

    candidate(all, "coa",  nv.coaN,  "High Ownership Spread",
        "Many authors have touched this file, raising the risk of conflicting changes.");

    candidate(all, "expertScore", nv.expertScoreN, "High Structural Centrality",
        "This class is central to the dependency graph — refactoring it has wide impact.");

    candidate(all, "hotspotScore", nv.hotspotScoreN, "Change Hotspot",
        "Historically a hotspot: frequently changed and associated with bug-fix commits.");

    candidate(all, "cmScore", nv.cmScoreN, "High Code Evolution Rate",
        "This file evolves rapidly — instability suggests structural issues.");

    candidate(all, "churn", nv.churnN, "Heavy Churn History",
        "Large cumulative line-churn indicates the class is difficult to stabilise.");

    candidate(all, "volatility", nv.volatilityN, "Frequent Commits",
        "Commits at high frequency suggest ongoing rework rather than stable design.");

    // Sort by normalized value descending, return top N
    all.sort(Comparator.comparingDouble(MetricInsight::normalizedValue).reversed());
    // Sorting before filtering means the limit keeps the strongest metrics. A maxInsights of 0
    // yields an empty list, and a negative value makes limit throw IllegalArgumentException.
    return all.stream()
        .filter(i -> i.normalizedValue() >= ELEVATED_THRESHOLD)
        .limit(maxInsights)
        .collect(Collectors.toList());
  }

  /**
   * Returns a single one-line summary of the smell and its main driver.
   */
  public static String oneLiner(RefactoringCandidate c, NormalizedVector nv) {
    List<MetricInsight> insights = topInsights(nv, 1);
    String smellDesc = c.smellType.description;
    // When no metric reaches 0.65, only the smell description is returned.
    if (insights.isEmpty()) return smellDesc;
    // For example: "<description> — primarily driven by: change hotspot."
    return smellDesc + " — primarily driven by: " + insights.get(0).title().toLowerCase() + ".";
  }

  private static void candidate(List<MetricInsight> out, String key, double value,
      String title, String implication) {
    // Zero, negative and NaN values are dropped before ranking.
    if (value > 0.0) {
      out.add(new MetricInsight(key, value, title, implication));
    }
  }
}
