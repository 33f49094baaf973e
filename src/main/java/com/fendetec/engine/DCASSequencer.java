package com.fendetec.engine;

import com.fendetec.model.RefactoringCandidate;
import com.fendetec.model.SmellType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Orders refactoring candidates so that dependency and smell-interaction
 * constraints are respected.
 *
 * <h3>Problem</h3>
 * A flat ranked list of refactorings ignores two semantic constraints:
 * <ol>
 *   <li><b>Dependency ordering</b> — if A depends on B and both need refactoring,
 *       B is sequenced before A.</li>
 *   <li><b>Smell-interaction ordering</b> — a God Class in a package is sequenced
 *       before Feature Envy and Long Method candidates in the same package.</li>
 * </ol>
 *
 * <h3>Algorithm: Modified Topological Sort (Kahn's Algorithm)</h3>
 * <ol>
 *   <li>Build a sub-graph restricted to the <em>candidate set</em>.</li>
 *   <li>Inject synthetic edges enforcing smell-interaction precedence:
 *       God Class → Feature Envy and God Class → Long Method within the same package.</li>
 *   <li>Add intra-class edges between co-located smells
 *       (same {@code qualifiedName}, different {@code smellType}).</li>
 *   <li>Run Kahn's BFS: repeatedly extract all nodes with in-degree 0 (a
 *       "refactoring level").
 *       When no in-degree-0 node exists but nodes remain, a cycle has been
 *       detected — the lowest-priority remaining node is forced to in-degree 0
 *       to break the deadlock.</li>
 *   <li>Within each level, break ties by {@link RefactoringCandidate#priorityTotal}
 *       descending (highest priority first), then by smell precedence, then by name.</li>
 * </ol>
 */
public final class DCASSequencer {

  // ── Smell-interaction precedence ──────────────────────────────────────────

  /** Lower number = higher precedence (processed first). */
  private static final Map<SmellType, Integer> SMELL_PRECEDENCE = new EnumMap<>(SmellType.class);

  static {
    // These ranks serve as the secondary tie-break within a level and as the chaining order for
    // smells on the same class. Smell types not listed here sort last through Integer.MAX_VALUE.
    SMELL_PRECEDENCE.put(SmellType.GOD_CLASS,    0);  // foundational
    SMELL_PRECEDENCE.put(SmellType.FEATURE_ENVY, 1);
    SMELL_PRECEDENCE.put(SmellType.LONG_METHOD,  2);
  }

  /**
   * Smell-interaction rules: (predecessor, successor) pairs that produce
   * synthetic edges in the topological sort graph.
   * Applied to pairs of candidates within the same package.
   */
  private static final List<SmellType[]> INTERACTION_RULES = List.of(
      new SmellType[]{ SmellType.GOD_CLASS, SmellType.FEATURE_ENVY },
      new SmellType[]{ SmellType.GOD_CLASS, SmellType.LONG_METHOD  }
  );

  // ── Public API ────────────────────────────────────────────────────────────

  /**
   * Sequences the given candidates using modified Kahn's topological sort,
   * enforcing dependency ordering and smell-interaction rules simultaneously.
   *
   * @param candidates candidates to sequence
   * @param graph      the dependency graph built by {@link DependencyGraph#build}
   * @return           sequenced candidates with {@code sequenceOrder}
   *                   and {@code buildRisk} populated
   */
  public List<SequencedCandidate> sequence(
      List<RefactoringCandidate> candidates,
      DependencyGraph             graph) {

    // An empty input returns an immutable empty list, so callers must not add to the result.
    if (candidates.isEmpty()) return Collections.emptyList();

    // Index candidates by node key (qualifiedName::smellType) for fast lookup
    Map<String, RefactoringCandidate> byName = new LinkedHashMap<>();
    // Each candidate becomes one node, so two smells of one class are two nodes.
    for (RefactoringCandidate c : candidates) {
      byName.put(nodeKey(c), c);
    }

    // This is a live view of byName's keys. byName is not changed after this point, so it serves
    // as a fixed node set.
    Set<String> allNames = byName.keySet();
    Set<String> classNames = candidates.stream().map(c -> c.qualifiedName).collect(Collectors.toSet());

    // ── Step 1: build local in-degree map from the dependency graph ──────────
    // localDeps[A] = set of candidate nodes that node A depends on
    Map<String, Set<String>> localDeps  = new HashMap<>();
    Map<String, Integer>     inDegree   = new HashMap<>();

    for (RefactoringCandidate c : candidates) {
      // Copied because retainAll, remove and the later Kahn removals mutate the set, and
      // dependenciesOf hands out the graph's own set.
      Set<String> deps = new HashSet<>(graph.dependenciesOf(c.qualifiedName));
      deps.retainAll(classNames);     // restrict to candidate set
      deps.remove(c.qualifiedName);   // remove self-loops
      // Every node of a prerequisite class is a prerequisite node.
      Set<String> depNodes = allNames.stream().filter(n -> deps.contains(byName.get(n).qualifiedName))
          .collect(Collectors.toCollection(HashSet::new));

      localDeps.put(nodeKey(c), depNodes);
      // In-degree counts unsequenced prerequisites. For example, if A depends on candidates B and
      // C, its value is 2, and A becomes ready only after both have left remaining.
      inDegree.put(nodeKey(c), depNodes.size()); // in-degree = #incoming edges
    }

    // ── Step 2: inject smell-interaction edges ────────────────────────────────
    injectInteractionEdges(candidates, byName, localDeps, inDegree, allNames);

    // ── Step 3: inject intra-class smell ordering ────────────────────────────
    resolveIntraClassConflicts(candidates, byName, localDeps, inDegree, allNames);

    // Kahn's loop below empties the dependency sets, so each node's prerequisite classes are kept
    // here as they stand before it runs.
    Map<String, Set<String>> prerequisites = new HashMap<>();
    localDeps.forEach((name, deps) -> prerequisites.put(name,
        deps.stream().map(n -> byName.get(n).qualifiedName).collect(Collectors.toSet())));

    // ── Step 4: Kahn's topological sort with tie-breaking ────────────────────
    List<List<String>> levels = new ArrayList<>();
    Set<String>        remaining = new HashSet<>(allNames);
    // Counts consecutive forced breaks with no level emitted in between; it is reset once a level
    // is produced.
    int                cycleBreakGuard = 0;

    // Each pass that finds ready nodes emits one level, and that level's index becomes
    // topologicalLevel.
    while (!remaining.isEmpty()) {
      // Collect all nodes with current in-degree 0
      List<String> ready = remaining.stream()
          .filter(n -> inDegree.getOrDefault(n, 0) == 0)
          .sorted(
              // Primary: higher priorityTotal first
              Comparator.comparingDouble((String n) -> -byName.get(n).priorityTotal)
                  // Secondary: smell precedence (lower = earlier)
                  .thenComparingInt(n -> SMELL_PRECEDENCE.getOrDefault(
                      byName.get(n).smellType, Integer.MAX_VALUE))
                  // Tertiary: alphabetical for determinism
                  .thenComparing(n -> n)
          )
          .collect(Collectors.toList());

      // No ready node while nodes remain means every remaining node waits on another remaining
      // node.
      if (ready.isEmpty()) {
        // Cycle detected — break by forcing the lowest-priority remaining node
        String cycleBreaker = remaining.stream()
            .min(Comparator.comparingDouble((String n) -> byName.get(n).priorityTotal)
                .thenComparing(n -> n))
            .orElse(remaining.iterator().next());
        // Only the in-degree is zeroed and the node's edge set is kept. On the next pass this node
        // alone becomes ready, and its level then unblocks the rest of the cycle.
        inDegree.put(cycleBreaker, 0);
        cycleBreakGuard++;
        // After more than twice the node count of consecutive forced breaks the loop stops, and
        // any nodes still remaining receive no sequence entry.
        if (cycleBreakGuard > allNames.size() * 2) break; // safety valve
        continue;
      }

      cycleBreakGuard = 0;
      levels.add(ready);

      // Removing the finished node from every dependent's set while decrementing keeps inDegree
      // equal to the set size. Because remove returns false for absent entries, no edge is
      // decremented twice.
      for (String node : ready) {
        remaining.remove(node);
        // Decrement in-degree of all dependents (nodes that this node blocks)
        for (Map.Entry<String, Set<String>> e : localDeps.entrySet()) {
          if (e.getValue().remove(node)) {
            inDegree.merge(e.getKey(), -1, Integer::sum);
          }
        }
      }
    }

    // ── Step 5: assign sequence orders and build result ───────────────────────
    List<SequencedCandidate> result = new ArrayList<>();
    // sequenceOrder runs continuously across levels. If level 0 holds two nodes they get 1 and 2,
    // and level 1 starts at 3.
    int seq = 1;
    for (int level = 0; level < levels.size(); level++) {
      for (String name : levels.get(level)) {
        RefactoringCandidate c = byName.get(name);
        if (c == null) continue;
        // Dependents count for build risk (how many other classes depend on this one)
        Set<String> dependents = new HashSet<>(graph.dependentsOf(c.qualifiedName));
        dependents.retainAll(classNames);

        result.add(new SequencedCandidate(
            c,
            seq++,
            level,
            Collections.unmodifiableSet(
                prerequisites.getOrDefault(name, Collections.emptySet())),
            assessBuildRisk(dependents.size())
        ));
      }
    }

    return result;
  }

  // ── Helpers ───────────────────────────────────────────────────────────────

  /**
   * Injects synthetic precedence edges between related smell types in the
   * same package. If class B has Feature Envy and class A has God Class
   * in the same package, A must be resolved before B (A → B edge), unless
   * A already depends on B.
   */
  private static void injectInteractionEdges(
      List<RefactoringCandidate> candidates,
      Map<String, RefactoringCandidate> byName,
      Map<String, Set<String>> localDeps,
      Map<String, Integer> inDegree,
      Set<String> allNames) {

    // Group candidates by package for efficient pairwise matching
    Map<String, List<RefactoringCandidate>> byPackage = new HashMap<>();
    for (RefactoringCandidate c : candidates) {
      // Interaction edges only link candidates whose names share the same package prefix.
      String pkg = packageOf(c.qualifiedName);
      byPackage.computeIfAbsent(pkg, k -> new ArrayList<>()).add(c);
    }

    for (List<RefactoringCandidate> group : byPackage.values()) {
      for (SmellType[] rule : INTERACTION_RULES) {
        SmellType prec = rule[0];
        SmellType succ = rule[1];

        List<RefactoringCandidate> predecessors = group.stream()
            .filter(c -> c.smellType == prec).collect(Collectors.toList());
        List<RefactoringCandidate> successors = group.stream()
            .filter(c -> c.smellType == succ).collect(Collectors.toList());

        for (RefactoringCandidate pred : predecessors) {
          for (RefactoringCandidate successor : successors) {
            // Pairing a class with itself would create a self-loop that never reaches in-degree 0.
            if (pred.qualifiedName.equals(successor.qualifiedName)) continue;
            // Enforce: successor must come after predecessor
            Set<String> predDeps = localDeps.getOrDefault(
                nodeKey(pred), Collections.emptySet());
            // This is skipped when pred already depends on successor, because the reverse edge would
            // form a two-node cycle and force a cycle break.
            if (!predDeps.contains(nodeKey(successor))) {
              // successor depends on pred (pred must go first)
              if (localDeps.computeIfAbsent(nodeKey(successor),
                  k -> new HashSet<>()).add(nodeKey(pred))) {
                inDegree.merge(nodeKey(successor), 1, Integer::sum);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Injects synthetic edges for co-located smells in the same class.
   * When the same class appears in multiple candidates, the smell that
   * is later in {@link #SMELL_PRECEDENCE} order must wait for the earlier
   * one (e.g. LONG_METHOD must wait for GOD_CLASS in the same class).
   */
  private static void resolveIntraClassConflicts(
      List<RefactoringCandidate> candidates,
      Map<String, RefactoringCandidate> byName,
      Map<String, Set<String>>    localDeps,
      Map<String, Integer>        inDegree,
      Set<String>                 allNames) {

    // Group by exact qualifiedName to find same-class conflicts
    Map<String, List<RefactoringCandidate>> byClass = new HashMap<>();
    for (RefactoringCandidate c : candidates) {
      byClass.computeIfAbsent(c.qualifiedName, k -> new ArrayList<>()).add(c);
    }

    for (List<RefactoringCandidate> group : byClass.values()) {
      // A class with a single smell needs no chaining.
      if (group.size() < 2) continue;

      // Sort by smell precedence so we can chain them
      group.sort(Comparator.comparingInt(c ->
          SMELL_PRECEDENCE.getOrDefault(c.smellType, Integer.MAX_VALUE)));

      // Chain adjacent pairs in the group
      for (int i = 1; i < group.size(); i++) {
        // Node keys (qualifiedName + smellType) keep two smells on the same class apart.
        String pred = nodeKey(group.get(i - 1));
        String succ = nodeKey(group.get(i));
        // A repeated pair adds nothing, so the in-degree is raised only for a new edge.
        if (localDeps.computeIfAbsent(succ, k -> new HashSet<>()).add(pred)) {
          inDegree.merge(succ, 1, Integer::sum);
        }
      }
    }
  }

  /** The node of a candidate: one per class and smell. */
  private static String nodeKey(RefactoringCandidate c) {
    return c.qualifiedName + "::" + c.smellType;
  }

  private static String packageOf(String qualifiedName) {
    // "com.x.Foo" yields "com.x". A name with no dot, or only a leading dot, yields "", so such
    // classes share one group.
    int dot = qualifiedName.lastIndexOf('.');
    return dot > 0 ? qualifiedName.substring(0, dot) : "";
  }

  /**
   * 0 dependents is SAFE, 1–2 is LOW, 3–5 is MEDIUM, and 6 or more is HIGH.
   */
  private static BuildRisk assessBuildRisk(int dependentCount) {
    if (dependentCount == 0) return BuildRisk.SAFE;
    if (dependentCount <= 2)  return BuildRisk.LOW;
    if (dependentCount <= 5)  return BuildRisk.MEDIUM;
    return BuildRisk.HIGH;
  }

  // ── Output types ──────────────────────────────────────────────────────────

  public enum BuildRisk {
    SAFE   ("Safe",      "No dependents; refactoring cannot cause ripple effects"),
    LOW    ("Low risk",  "Few dependents in the candidate set"),
    MEDIUM ("Medium risk","Multiple dependents — test coverage recommended"),
    HIGH   ("High risk", "Many dependents — coordinate with team before refactoring");

    public final String label;
    public final String description;
    BuildRisk(String label, String description) {
      this.label = label;
      this.description = description;
    }
  }

  /**
   * Immutable value object holding a sequenced refactoring step.
   * {@code sequenceOrder} is 1-based; {@code topologicalLevel} is 0-based
   * (0 = can be done first, requires no prior refactorings in the set).
   */
  public static final class SequencedCandidate {
    public final RefactoringCandidate candidate;
    public final int                  sequenceOrder;
    public final int                  topologicalLevel;
    /** Classes in the candidate set that must be refactored before this one. */
    public final Set<String>          blockingDependencies;
    public final BuildRisk            buildRisk;

    SequencedCandidate(
        RefactoringCandidate candidate,
        int sequenceOrder,
        int topologicalLevel,
        Set<String> blockingDependencies,
        BuildRisk buildRisk) {
      this.candidate            = candidate;
      this.sequenceOrder        = sequenceOrder;
      this.topologicalLevel     = topologicalLevel;
      this.blockingDependencies = blockingDependencies;
      this.buildRisk            = buildRisk;
    }

    /** Returns a copy with the given candidate, keeping all sequencing data. */
    public SequencedCandidate withCandidate(RefactoringCandidate updated) {
      // The new instance shares the same unmodifiable blockingDependencies set.
      return new SequencedCandidate(updated, sequenceOrder, topologicalLevel,
          blockingDependencies, buildRisk);
    }
  }
}
