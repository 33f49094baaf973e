package com.fendetec.engine;

import com.fendetec.model.FeatureVector;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Directed dependency graph between the classes of the extracted feature-vector set.
 *
 * <h3>Graph construction</h3>
 * <p>Edges are derived from:
 * <ul>
 *   <li>Superclass clauses</li>
 *   <li>Field type signatures referencing another candidate class</li>
 *   <li>Method return types and parameter types</li>
 *   <li>Classes owning members referenced inside method bodies</li>
 * </ul>
 * Only intra-candidate edges are retained.
 *
 * <h3>Centrality</h3>
 * <p>Degree centrality: (out-degree + in-degree) divided by the highest
 * degree in the graph (at least 1), giving scores in [0,1].
 */
public final class DependencyGraph {

  // adjacency: source → set of targets (only intra-candidate edges)
  private final Map<String, Set<String>> adjacency  = new HashMap<>();
  // reverse adjacency: target → set of sources
  private final Map<String, Set<String>> reverseAdj = new HashMap<>();

  /**
   * Builds the dependency graph for the given candidate set and its PSI files.
   * All PSI resolution runs inside a read action.
   */
  public void build(List<FeatureVector> vectors, PsiManager psiManager) {
    Set<String> candidateNames = new HashSet<>();
    for (FeatureVector fv : vectors) candidateNames.add(fv.qualifiedName);

    // Seeding every vector first makes each one a node even without edges, and it guarantees that
    // adjacency.get below is non-null.
    for (FeatureVector fv : vectors) {
      adjacency .putIfAbsent(fv.qualifiedName, new HashSet<>());
      reverseAdj.putIfAbsent(fv.qualifiedName, new HashSet<>());
    }

    for (FeatureVector fv : vectors) {
      // PSI access requires a read action, and each vector is resolved in its own.
      Set<String> deps = ReadAction.compute(
          () -> resolveDependencies(fv, psiManager, candidateNames));
      for (String dep : deps) {
        adjacency .get(fv.qualifiedName).add(dep);
        reverseAdj.computeIfAbsent(dep, k -> new HashSet<>()).add(fv.qualifiedName);
      }
    }
  }

  /**
   * Returns the set of candidate class names that {@code qualifiedName} depends on.
   * Returns an empty set if {@code qualifiedName} is not in the graph.
   */
  public Set<String> dependenciesOf(String qualifiedName) {
    // This returns the stored set, not a copy, so callers must copy it before mutating, as
    // DCASSequencer does.
    return adjacency.getOrDefault(qualifiedName, Collections.emptySet());
  }

  /**
   * Returns the set of candidate class names that depend on {@code qualifiedName}.
   * Returns an empty set if {@code qualifiedName} is not in the graph.
   */
  public Set<String> dependentsOf(String qualifiedName) {
    return reverseAdj.getOrDefault(qualifiedName, Collections.emptySet());
  }

  /** Returns a live view of the node names in the graph. */
  public Set<String> allNodes() {
    // Live key view: it reflects nodes added by a later build call.
    return adjacency.keySet();
  }

  /**
   * Returns normalised degree centrality scores keyed by class qualifiedName.
   * Scores are in [0, 1]; 0 = isolated, 1 = node with the highest degree.
   */
  public Map<String, Double> computeCentralityScores(List<FeatureVector> vectors) {
    // Starting at 1 avoids division by zero in an edgeless graph, where every score is then 0.
    // Degrees 2, 4 and 0 give 0.5, 1.0 and 0.0.
    int maxDegree = 1;
    for (String node : adjacency.keySet()) {
      int degree = adjacency.getOrDefault(node, Collections.emptySet()).size()
          + reverseAdj.getOrDefault(node, Collections.emptySet()).size();
      if (degree > maxDegree) maxDegree = degree;
    }

    Map<String, Double> scores = new HashMap<>();
    // A vector whose name is not in the graph scores 0.
    for (FeatureVector fv : vectors) {
      int degree = adjacency.getOrDefault(fv.qualifiedName, Collections.emptySet()).size()
          + reverseAdj.getOrDefault(fv.qualifiedName, Collections.emptySet()).size();
      scores.put(fv.qualifiedName, (double) degree / maxDegree);
    }
    return scores;
  }

  // ── PSI resolution ────────────────────────────────────────────────────────

  private static Set<String> resolveDependencies(
      FeatureVector fv,
      PsiManager psiManager,
      Set<String> candidateNames) {

    VirtualFile vf = LocalFileSystem.getInstance().findFileByPath(fv.filePath);
    // A path that cannot be found contributes no edges.
    if (vf == null) return Collections.emptySet();

    PsiFile psiFile = psiManager.findFile(vf);
    if (!(psiFile instanceof PsiJavaFile)) return Collections.emptySet();

    Set<String> deps = new HashSet<>();

    // getClasses lists the file's top-level classes, and only the one matching the vector's name
    // contributes edges.
    for (PsiClass cls : ((PsiJavaFile) psiFile).getClasses()) {
      if (!fv.qualifiedName.equals(cls.getQualifiedName())) continue;

      // Superclass
      if (cls.getSuperClass() != null) {
        String superName = cls.getSuperClass().getQualifiedName();
        if (superName != null && candidateNames.contains(superName)) {
          deps.add(superName);
        }
      }

      // Fields
      for (PsiField field : cls.getFields()) {
        for (String ref : extractTypeRefs(field.getType())) {
          if (candidateNames.contains(ref)) deps.add(ref);
        }
      }

      // Methods
      for (PsiMethod method : cls.getMethods()) {
        for (String ref : extractTypeRefs(method.getReturnType())) {
          if (candidateNames.contains(ref)) deps.add(ref);
        }
        for (PsiParameter p : method.getParameterList().getParameters()) {
          for (String ref : extractTypeRefs(p.getType())) {
            if (candidateNames.contains(ref)) deps.add(ref);
          }
        }

        // Classes owning the members referenced in the method body
        PsiCodeBlock body = method.getBody();
        if (body != null) {
          for (PsiReferenceExpression ref : PsiTreeUtil.collectElementsOfType(
              body, PsiReferenceExpression.class)) {
            PsiElement resolved = ref.resolve();
            // Local variables and parameters are not PsiMember, so only fields, methods and
            // classes count. A top-level class has no containing class and is skipped.
            if (!(resolved instanceof PsiMember)) continue;
            PsiClass container = ((PsiMember) resolved).getContainingClass();
            if (container == null) continue;
            String cFqn = container.getQualifiedName();
            if (cFqn != null && !cFqn.equals(fv.qualifiedName)
                && candidateNames.contains(cFqn)) {
              deps.add(cFqn);
            }
          }
        }
      }
    }

    // Remove self-loops
    deps.remove(fv.qualifiedName);
    return deps;
  }

  private static List<String> extractTypeRefs(PsiType type) {
    // A constructor's return type is null.
    if (type == null) return Collections.emptyList();
    // Only the resolved raw class is taken, and type arguments are not followed: List<Foo> yields
    // List only.
    if (type instanceof PsiClassType ct) {
      PsiClass resolved = ct.resolve();
      if (resolved != null && resolved.getQualifiedName() != null) {
        return List.of(resolved.getQualifiedName());
      }
    }
    // Nested arrays unwrap recursively, so Foo[][] yields Foo.
    if (type instanceof PsiArrayType) {
      return extractTypeRefs(((PsiArrayType) type).getComponentType());
    }
    return Collections.emptyList();
  }
}
