/*
 * Computes a fixed set of raw size, complexity, coupling, cohesion and inheritance figures for one
 * PSI class and returns them together in an immutable RawMetrics. The extract method runs every
 * computation inside one ReadAction and then builds the bundle, because each helper walks or
 * resolves PSI. Each helper reads only the class it is given and keeps no state between calls.
 * cyclomaticComplexity is shared by the WMC and maximum-CC helpers and is public so other code can
 * score single methods. Methods come from getMethods, which includes constructors; only LCOM and
 * the method counts filter them out.
 */
package com.fendetec.extraction;

import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiCatchSection;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiConditionalExpression;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiPolyadicExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiSwitchLabelStatement;
import com.intellij.psi.PsiThisExpression;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// =============================================================================
// PSI-Based Metric Extractor
// All metrics of a class in a single RawMetrics DTO
// Metrics: WMC, CBO, LCOM, RFC, DIT, CIDA, LOC, CC
// =============================================================================
public final class MetricExtractor {

    // ── Raw metric bundle (before normalization) ──────────────────────────────
    public static final class RawMetrics {
        /**
         * Values are set once in the constructor, which is package-private, so bundles are built
         * only inside this package.
         */
        public final int    wmc, cbo, rfc, dit, publicMethodCount, totalMethodCount, fieldCount, loc, ccMax;
        public final double lcom, cida;

        RawMetrics(int wmc, int cbo, double lcom, int rfc, int dit,
                   double cida, int pub, int total, int fields, int loc, int cc) {
            // Parameters are positional, and lcom and rfc sit in a different order from the field
            // list, so callers must follow the constructor signature.
            this.wmc=wmc; this.cbo=cbo; this.lcom=lcom; this.rfc=rfc; this.dit=dit;
            this.cida=cida; this.publicMethodCount=pub; this.totalMethodCount=total;
            this.fieldCount=fields; this.loc=loc; this.ccMax=cc;
        }
    }

    private MetricExtractor() {}

    /** Extract all metrics from a PSI class (runs inside a ReadAction). */
    public static RawMetrics extract(PsiClass psiClass) {
        // All PSI reads happen under IntelliJ's read lock. The helpers assume they are called from
        // here and take no lock of their own.
        return ReadAction.compute(() -> {
            int wmc  = computeWMC(psiClass);
            int cbo  = computeCBO(psiClass);
            double lcom = computeLCOM(psiClass);
            int rfc  = computeRFC(psiClass);
            int dit  = computeDIT(psiClass);
            int[] mc = countMethods(psiClass);
            // countMethods returns {public, total} in that order. Constructors are excluded, so
            // cida is public non-constructor methods divided by all non-constructor methods. For
            // example, 3 public out of 4 gives 0.75. A class with no such methods gets 0 rather
            // than a division by zero.
            int pub  = mc[0]; int total = mc[1];
            double cida = total > 0 ? (double) pub / total : 0;
            int loc  = computeLOC(psiClass);
            int cc   = computeCCMax(psiClass);

            return new RawMetrics(wmc, cbo, lcom, rfc, dit, cida, pub, total,
                    psiClass.getFields().length, loc, cc);
        });
    }

    // ── WMC: Weighted Methods per Class ───────────────────────────────────────
    // McCabe cyclomatic complexity summed over all methods

    private static int computeWMC(PsiClass cls) {
        int sum = 0;
        // Every method counts at least 1, including constructors and bodiless methods, so a class
        // with five empty methods scores 5.
        for (PsiMethod m : cls.getMethods()) sum += cyclomaticComplexity(m);
        return sum;
    }

    // ── CBO: Coupling Between Object Classes ──────────────────────────────────
    // Distinct external class types referenced by this class

    private static int computeCBO(PsiClass cls) {
        String ownName = cls.getQualifiedName();
        // Classes without a qualified name, such as anonymous or local ones, report no coupling at
        // all.
        if (ownName == null) return 0;
        Set<String> referenced = new HashSet<>();

        // Field types
        for (PsiField f : cls.getFields()) {
            // The canonical text keeps type arguments, so List<Foo> and List<Bar> are two separate
            // entries. Entries are compared as plain strings against the qualified names gathered
            // below.
            String t = f.getType().getCanonicalText();
            if (!t.startsWith("java.lang") && !t.equals(ownName)) referenced.add(t);
        }

        // Classes containing the members referenced in method bodies
        for (PsiMethod m : cls.getMethods()) {
            PsiCodeBlock body = m.getBody();
            if (body == null) continue;
            Collection<PsiReferenceExpression> refs =
                PsiTreeUtil.collectElementsOfType(body, PsiReferenceExpression.class);
            for (PsiReferenceExpression ref : refs) {
                // Every resolved field or method reference counts its declaring class. Unresolved
                // references resolve to null and are skipped by the instanceof check.
                PsiElement r = ref.resolve();
                if (r instanceof PsiMember pm) {
                    PsiClass ct = pm.getContainingClass();
                    if (ct != null) {
                        String fqn = ct.getQualifiedName();
                        if (fqn != null && !fqn.equals(ownName) && !fqn.startsWith("java.lang"))
                            referenced.add(fqn);
                    }
                }
            }
        }
        // The set keeps each external type once, however often it is used.
        return referenced.size();
    }

    // ── LCOM: Lack of Cohesion in Methods ────────────────────────────────────
    // Fraction of method pairs that share no fields

    private static double computeLCOM(PsiClass cls) {
        PsiMethod[] methods = Arrays.stream(cls.getMethods())
                .filter(m -> !m.isConstructor()).toArray(PsiMethod[]::new);
        PsiField[]  fields  = cls.getFields();
        // With fewer than two non-constructor methods, or no fields, there are no pairs to
        // compare, so the class is treated as fully cohesive (0.0).
        if (methods.length < 2 || fields.length == 0) return 0.0;

        Set<String> fieldNames = new HashSet<>();
        for (PsiField f : fields) fieldNames.add(f.getName());

        List<Set<String>> methodFieldSets = new ArrayList<>();
        for (PsiMethod m : methods) {
            Set<String> accessed = new HashSet<>();
            PsiCodeBlock body = m.getBody();
            if (body != null) {
                Collection<PsiReferenceExpression> refs =
                    PsiTreeUtil.collectElementsOfType(body, PsiReferenceExpression.class);
                for (PsiReferenceExpression ref : refs) {
                    PsiExpression qual = ref.getQualifierExpression();
                    // Only bare or this-qualified references are considered. Matching below is by
                    // name alone, not by resolution.
                    if (qual != null && !(qual instanceof PsiThisExpression)) continue;
                    String name = ref.getReferenceName();
                    if (name != null && fieldNames.contains(name)) accessed.add(name);
                }
            }
            methodFieldSets.add(accessed);
        }

        int sharedPairs = 0;
        for (int i = 0; i < methodFieldSets.size(); i++) {
            for (int j = i+1; j < methodFieldSets.size(); j++) {
                // The copy keeps retainAll from shrinking the stored set of method i. A method
                // that touches no fields shares with no other method.
                Set<String> intersection = new HashSet<>(methodFieldSets.get(i));
                intersection.retainAll(methodFieldSets.get(j));
                if (!intersection.isEmpty()) sharedPairs++;
            }
        }
        int totalPairs = methods.length * (methods.length - 1) / 2;
        // Example: 3 methods give 3 pairs. If one pair shares a field, the result is 1 − 1/3 ≈
        // 0.667. Values run from 0 (every pair shares) to 1 (no pair shares).
        return totalPairs == 0 ? 0.0 : 1.0 - (double) sharedPairs / totalPairs;
    }

    // ── RFC: Response For a Class ─────────────────────────────────────────────
    // |M(c)| + |externally-called methods|

    private static int computeRFC(PsiClass cls) {
        String ownName = cls.getQualifiedName();
        Set<String> ownSigs = new HashSet<>();
        // Only names are stored, so overloads collapse. foo(int), foo(String) and bar() count as
        // 2.
        for (PsiMethod m : cls.getMethods()) ownSigs.add(m.getName());

        Set<String> calledExternal = new HashSet<>();
        for (PsiMethod m : cls.getMethods()) {
            PsiCodeBlock body = m.getBody();
            if (body == null) continue;
            Collection<PsiMethodCallExpression> calls =
                PsiTreeUtil.collectElementsOfType(body, PsiMethodCallExpression.class);
            for (PsiMethodCallExpression call : calls) {
                PsiMethod resolved = call.resolveMethod();
                if (resolved != null && resolved.getContainingClass() != null) {
                    String ct = resolved.getContainingClass().getQualifiedName();
                    if (ct != null && !ct.equals(ownName))
                        calledExternal.add(ct + "." + resolved.getName());
                }
            }
        }
        return ownSigs.size() + calledExternal.size();
    }

    // ── DIT: Depth of Inheritance Tree ────────────────────────────────────────

    private static int computeDIT(PsiClass cls) {
        int depth = 0;
        PsiClass current = cls.getSuperClass();
        // Counts superclasses between the class and java.lang.Object. A direct Object subclass
        // gives 0, and an unresolvable superclass ends the walk.
        while (current != null && !"java.lang.Object".equals(current.getQualifiedName())) {
            depth++;
            current = current.getSuperClass();
            // The check comes after the increment, so the largest possible result is 21.
            if (depth > 20) break; // guard against circular hierarchies
        }
        return depth;
    }

    // ── LOC: Lines of Code (non-blank, non-comment) ───────────────────────────

    private static int computeLOC(PsiClass cls) {
        String text = cls.getText();
        if (text == null || text.isEmpty()) return 0;
        int count = 0;
        // This is a text-based count over the class's own source text. Lines are stripped, and any
        // line starting with a comment opener or with "*" is dropped, so a code line that begins
        // with such a token is not counted.
        for (String line : text.split("\n")) {
            String t = line.strip();
            if (!t.isEmpty() && !t.startsWith("//") && !t.startsWith("*")
                    && !t.startsWith("/*") && !t.equals("*/")) count++;
        }
        return count;
    }

    // ── CC Max: highest cyclomatic complexity in any single method ─────────────

    private static int computeCCMax(PsiClass cls) {
        // The floor is 1, so a class with no methods still reports 1.
        int max = 1;
        for (PsiMethod m : cls.getMethods()) max = Math.max(max, cyclomaticComplexity(m));
        return max;
    }

    // ── Method count helper ───────────────────────────────────────────────────

    private static int[] countMethods(PsiClass cls) {
        int pub = 0, total = 0;
        for (PsiMethod m : cls.getMethods()) {
            if (!m.isConstructor()) {
                total++;
                // This tests only an explicit public modifier on the declaration.
                if (m.hasModifierProperty("public")) pub++;
            }
        }
        return new int[]{pub, total};
    }

    // ── CC: McCabe Cyclomatic Complexity ─────────────────────────────────────
    // Counts branching constructs: if, for, foreach, while, do-while, 
    // switch case, catch, &&, ||, ternary

    public static int cyclomaticComplexity(PsiMethod method) {
        // A one-element array lets the anonymous visitor below change the count. Each method
        // starts at 1 for its single entry path.
        int[] cc = {1};
        PsiCodeBlock body = method.getBody();
        // Abstract, interface and native methods have no body and score the base 1.
        if (body == null) return 1;

        // Each override calls super so that nested statements and expressions are still visited.
        // Without it, an if inside a loop would be missed.
        body.accept(new JavaRecursiveElementVisitor() {
            @Override public void visitIfStatement(PsiIfStatement s)         { cc[0]++; super.visitIfStatement(s); }
            @Override public void visitForStatement(PsiForStatement s)       { cc[0]++; super.visitForStatement(s); }
            @Override public void visitForeachStatement(PsiForeachStatement s){ cc[0]++; super.visitForeachStatement(s); }
            @Override public void visitWhileStatement(PsiWhileStatement s)   { cc[0]++; super.visitWhileStatement(s); }
            @Override public void visitDoWhileStatement(PsiDoWhileStatement s){ cc[0]++; super.visitDoWhileStatement(s); }
            @Override public void visitSwitchLabelStatement(PsiSwitchLabelStatement s) {
                // Each non-default case label statement adds 1. A default label adds nothing.
                if (!s.isDefaultCase()) cc[0]++;
                super.visitSwitchLabelStatement(s);
            }
            @Override public void visitCatchSection(PsiCatchSection s)       { cc[0]++; super.visitCatchSection(s); }
            @Override public void visitPolyadicExpression(PsiPolyadicExpression e) {
                if (e.getOperationTokenType() == JavaTokenType.ANDAND
                        || e.getOperationTokenType() == JavaTokenType.OROR)
                    cc[0] += e.getOperands().length - 1;
                super.visitPolyadicExpression(e);
            }
            @Override public void visitConditionalExpression(PsiConditionalExpression e) { cc[0]++; super.visitConditionalExpression(e); }
        });

        // Example: a body with one for loop containing if (a && b) scores 1 + 1 + 1 + 1 = 4.
        return cc[0];
    }

}
