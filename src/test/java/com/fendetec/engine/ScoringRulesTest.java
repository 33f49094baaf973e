/*
 * Pins down the numeric rules behind the ranking with fixed inputs. It covers WMCAEngine scores
 * and their fallback when no model score is given, the tier cut-offs of PriorityTier, the order
 * DCASSequencer gives candidates over a dependency graph, the MetricDelta summary text, and
 * ScanHistoryStore trends and resolved counts. Most tests build model objects directly through
 * their constructors, and the vector helper supplies one fixed feature vector. Only the sequencing
 * test opens a real project, so that DependencyGraph can resolve references between small source
 * files through PSI.
 */
package com.fendetec.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendetec.Fixture;
import com.fendetec.model.FeatureVector;
import com.fendetec.model.MetricDelta;
import com.fendetec.model.NormalizedVector;
import com.fendetec.model.PriorityBreakdown;
import com.fendetec.model.PriorityTier;
import com.fendetec.model.RefactoringCandidate;
import com.fendetec.model.SmellType;
import com.fendetec.services.FendeTecProjectService;
import com.fendetec.services.ScanHistoryStore;
import com.fendetec.services.ScanHistoryStore.TrendStatus;
import com.intellij.psi.PsiManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the ranking rests on: WMCA, tiers, DCAS sequencing and scan trends. */
class ScoringRulesTest {

    @Test
    void wmcaScoreFollowsTheFormulaAndFallsBackToTheLocalHeuristic() {
        // An empty path is enough here, because scoring reads only the vector's numbers.
        FeatureVector fv = vector("a.A", "");
        NormalizedVector nv = new NormalizedVector(fv, 0.5, 0.5, 0.5, 0, 0, 0, 0, 0, 0.5, 0.5,
                0.8, 0.4, 0.5, 0.5, 0, 0);
        WMCAEngine engine = new WMCAEngine(WMCAEngine.WMCAWeights.defaults());

        // With a model score of 0.6 the total is 0.2784. That falls in MEDIUM, which runs from
        // 0.25 up to just below 0.50, as the tier test shows.
        PriorityBreakdown withModel = engine.score(nv, 0.6, 0.3);
        assertEquals(0.2784, withModel.total, 1e-9);
        assertEquals(PriorityTier.MEDIUM, withModel.tier);

        // No model score: no tool above 0.4, so confidence = 0.4 * (0.3 wmc + 0.4 lcom + 0.3 cbo).
        assertEquals(0.2, engine.score(nv, null, 0.3).confidenceScore, 1e-9);
        // Explicit centrality replaces the expert score in the impact term.
        assertEquals(0.55 * 0.2 + 0.45 * 0.4, engine.score(nv, 0.6, 0.3, 0.2).structuralImpactScore, 1e-9);
    }

    @Test
    void tiersStartAtTheirLowerBounds() {
        // Each boundary is checked from both sides. Exactly 0.75 is CRITICAL while 0.7499 drops to
        // HIGH, so every tier's lower bound is inclusive.
        assertEquals(PriorityTier.CRITICAL, PriorityTier.fromScore(0.75));
        assertEquals(PriorityTier.HIGH, PriorityTier.fromScore(0.7499));
        assertEquals(PriorityTier.HIGH, PriorityTier.fromScore(0.50));
        assertEquals(PriorityTier.MEDIUM, PriorityTier.fromScore(0.25));
        assertEquals(PriorityTier.LOW, PriorityTier.fromScore(0.2499));
        // A NaN score must map to LOW rather than to any higher tier.
        assertEquals(PriorityTier.LOW, PriorityTier.fromScore(Double.NaN));
    }

    @Test
    void dcasPutsPrerequisitesAndGodClassesFirstAndBreaksCyclesAtTheLowestPriority(@TempDir Path dir) throws Exception {
        // There are two groups of sources. In dep, User calls a method of Base and Envy stands
        // apart. In cyc, Ping and Pong each hold a field of the other's type and so form a
        // dependency cycle.
        Path src = dir.resolve("src");
        Fixture.write(src, "dep/Base.java", "package dep; public class Base { public int v() { return 1; } }");
        Fixture.write(src, "dep/User.java", "package dep; public class User { int f(Base b) { return b.v(); } }");
        Fixture.write(src, "dep/Envy.java", "package dep; public class Envy { int g() { return 2; } }");
        Fixture.write(src, "cyc/Ping.java", "package cyc; public class Ping { Pong other; }");
        Fixture.write(src, "cyc/Pong.java", "package cyc; public class Pong { Ping other; }");
        Fixture project = Fixture.open(src);

        List<RefactoringCandidate> candidates = new ArrayList<>();
        List<FeatureVector> vectors = new ArrayList<>();
        // Map.of has no defined iteration order. Candidates and vectors are therefore added in an
        // arbitrary order, and the expected sequence below cannot rest on input order.
        Map<String, Object[]> spec = Map.of(
                "dep.Base", new Object[]{SmellType.GOD_CLASS, 0.2}, "dep.User", new Object[]{SmellType.LONG_METHOD, 0.5},
                "dep.Envy", new Object[]{SmellType.FEATURE_ENVY, 0.95}, "cyc.Ping", new Object[]{SmellType.GOD_CLASS, 0.9},
                "cyc.Pong", new Object[]{SmellType.GOD_CLASS, 0.3});
        spec.forEach((qn, s) -> {
            // The path is built the same way Fixture.write placed each source, so every vector
            // points at its real file.
            FeatureVector fv = vector(qn, src.resolve(qn.replace('.', '/') + ".java").toString());
            vectors.add(fv);
            // The number from spec goes into the slot the expected order treats as priority. The
            // 0.5 before it is the same for every candidate.
            candidates.add(new RefactoringCandidate(qn, fv.className, qn, fv.filePath, (SmellType) s[0], fv,
                    0.5, (double) s[1], null, null, 0, Set.of(), Set.of()));
        });
        DependencyGraph graph = new DependencyGraph();
        // The graph resolves references through the fixture project's PsiManager, so the sources
        // written above must already be part of that project.
        graph.build(vectors, PsiManager.getInstance(project.host.project));

        List<DCASSequencer.SequencedCandidate> seq = new DCASSequencer().sequence(candidates, graph);

        // In dep, Base leads: User depends on it, and a god class goes before envy in its package.
        // Envy at 0.95 then precedes User at 0.5. In cyc, the Ping–Pong cycle is broken at Pong,
        // the lower of the two at 0.3, so Pong comes before Ping at 0.9.
        assertEquals(List.of("dep.Base", "dep.Envy", "dep.User", "cyc.Pong", "cyc.Ping"),
                seq.stream().map(sc -> sc.candidate.qualifiedName).toList());
        assertEquals(Set.of("dep.Base"), seq.get(2).blockingDependencies, "User calls Base");
        assertEquals(Set.of("dep.Base"), seq.get(1).blockingDependencies, "a god class precedes envy in its package");
        assertEquals(DCASSequencer.BuildRisk.LOW, seq.get(0).buildRisk);
        assertEquals(DCASSequencer.BuildRisk.SAFE, seq.get(2).buildRisk);

        // Two smells of one class are two steps, the god class first whatever the priorities.
        RefactoringCandidate baseGod = candidates.stream().filter(c -> c.qualifiedName.equals("dep.Base")).findFirst().get();
        RefactoringCandidate user = candidates.stream().filter(c -> c.qualifiedName.equals("dep.User")).findFirst().get();
        // A second smell is placed on the same class Base with priority 0.99, far above the
        // god-class entry's 0.2. It is also listed first in the input, yet the god-class step must
        // still lead.
        RefactoringCandidate baseLong = new RefactoringCandidate("b", "Base", "dep.Base", baseGod.filePath,
                SmellType.LONG_METHOD, baseGod.featureVector, 0.5, 0.99, null, null, 0, Set.of(), Set.of());
        List<DCASSequencer.SequencedCandidate> twoSmells = new DCASSequencer().sequence(List.of(baseLong, user, baseGod), graph);
        assertEquals(List.of("Base GOD_CLASS", "Base LONG_METHOD", "User LONG_METHOD"),
                twoSmells.stream().map(sc -> sc.candidate.className + " " + sc.candidate.smellType).toList());
        // User still waits on Base, named once by its qualified name even though Base now has two
        // steps.
        assertEquals(Set.of("dep.Base"), twoSmells.get(2).blockingDependencies);
    }

    @Test
    void metricDeltaSummaryShowsTheLcomChangeInPercent() {
        // Read the arguments as before/after pairs. WMC 10 to 5 shows ▼5, and the equal pair 2 and
        // 2 does not appear. LCOM 0.8 to 0.3 shows ▼50%, the difference times 100 rather than a
        // change relative to 0.8. RFC 20 to 10 shows ▼10.
        assertEquals("WMC ▼5  LCOM ▼50%  RFC ▼10", new MetricDelta(10, 5, 2, 2, 0.8, 0.3, 20, 10, 0.5).summary());
    }

    @Test
    void trendComparesWithTheScanBeforeTheLastAndCountsResolvedIssues() {
        ScanHistoryStore store = new ScanHistoryStore();
        ScanHistoryStore.ScanSnapshot previous = new ScanHistoryStore.ScanSnapshot();
        previous.scores.put("a.A::GOD_CLASS", 0.60);
        previous.scores.put("a.B::LONG_METHOD", 0.30);
        // History for project key "p" is written straight into the persisted state, starting with
        // a single snapshot.
        store.getState().history.put("p", new ArrayList<>(List.of(previous)));
        // With only one snapshot there is no scan before the last, so any key reads NEW.
        assertEquals(TrendStatus.NEW, store.getTrend("p", "a.A::GOD_CLASS", 0.9), "one scan has nothing before it");

        // Appending an empty snapshot makes previous the scan before the last, and that is the
        // scan the trend is measured against.
        store.getState().history.get("p").add(new ScanHistoryStore.ScanSnapshot());
        // Against the earlier 0.60, a score of 0.67 (up 0.07) is WORSENING, 0.63 (up 0.03) is
        // RECURRING and 0.50 is IMPROVING. The line between recurring and worsening lies somewhere
        // between a rise of 0.03 and one of 0.07.
        assertEquals(TrendStatus.WORSENING, store.getTrend("p", "a.A::GOD_CLASS", 0.67));
        assertEquals(TrendStatus.RECURRING, store.getTrend("p", "a.A::GOD_CLASS", 0.63));
        assertEquals(TrendStatus.IMPROVING, store.getTrend("p", "a.A::GOD_CLASS", 0.50));
        // A key missing from the compared scan is NEW whatever its score.
        assertEquals(TrendStatus.NEW, store.getTrend("p", "a.C::GOD_CLASS", 0.50));

        FeatureVector a = vector("a.A", "");
        RefactoringCandidate stillThere = new RefactoringCandidate("1", "A", "a.A", "", SmellType.GOD_CLASS, a,
                0.5, 0.6, null, null, 1, Set.of(), Set.of());
        // The current result holds only a.A as GOD_CLASS, so the earlier a.B LONG_METHOD entry
        // counts as resolved. Snapshot keys take the form qualified name, two colons, smell type.
        FendeTecProjectService.AnalysisResult current = new FendeTecProjectService.AnalysisResult("p",
                List.of(new DCASSequencer.SequencedCandidate(stillThere, 1, 0, Set.of(), DCASSequencer.BuildRisk.SAFE)),
                List.of(), 1, 1, 0, false);
        assertEquals(1, store.resolvedCount("p", current), "a.B is gone since the previous scan");
    }

    /**
     * Returns one fixed feature vector. The simple name is the text after the last dot; with no
     * dot, lastIndexOf gives -1 and substring(0) keeps the whole name.
     */
    static FeatureVector vector(String qualifiedName, String path) {
        return new FeatureVector(qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1), qualifiedName, path,
                10, 3, 0.5, 10, 0, 50, 3, 4, 2, 1, 0.5, Map.of(), Map.of(), Map.of(), Map.of(),
                0, 0, 0, 1, 0.5, 0.1, 0.1, 0.3);
    }
}
