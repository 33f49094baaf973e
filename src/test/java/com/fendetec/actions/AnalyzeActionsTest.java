/*
 * Runs the plugin's analysis entry points end to end against one sample project, built once in a
 * temporary directory. The project and single-file actions are invoked by their action ids,
 * runAnalysis is called twice on the service directly, and the host's save hook is fired. Each
 * test then reads the AnalysisResult of its run: how many classes were scanned, which classes
 * became candidates and with which smell, and how the top three are ordered. The project lives in
 * static fields, so every test shares it.
 */
package com.fendetec.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendetec.Fixture;
import com.fendetec.model.SmellType;
import com.fendetec.services.FendeTecProjectService;
import com.fendetec.services.FendeTecProjectService.AnalysisResult;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools > Analyze Project, Analyze File, and the re-analysis a save starts. */
class AnalyzeActionsTest {

    @TempDir static Path dir;
    static Fixture shop;

    @BeforeAll
    static void open() throws Exception { shop = Fixture.shop(dir); }

    @Test
    void analyzeProjectScoresTheSmellyClassesWithTheBundledModels() throws Exception {
        // The project action takes no file, so null is passed where the file action below passes a
        // source path.
        AnalysisResult r = shop.invoke("FendeTec.AnalyzeProject", null);

        // Collectors.toMap throws on a duplicate key, so this also requires each class to appear
        // with a single smell in this project.
        Map<String, SmellType> smells = r.sequencedCandidates.stream().collect(Collectors.toMap(
                sc -> sc.candidate.className, sc -> sc.candidate.smellType));
        assertEquals(6, r.totalClassesAnalyzed);
        assertEquals(SmellType.GOD_CLASS, smells.get("Inventory"));
        assertEquals(SmellType.LONG_METHOD, smells.get("Pricing"));
        assertTrue(smells.containsKey("Courier"));
        assertFalse(smells.containsKey("Util"), "a small clean class is no candidate");
        assertTrue(r.moeConnected, "the ONNX models answered");
        assertEquals(r.sequencedCandidates.size(), r.totalCandidatesFound);
        // This compares only the first and last of the top three. The first must have the higher
        // or equal total, and an empty top3 would fail on get(0).
        assertTrue(r.top3.get(0).candidate.priorityTotal >= r.top3.get(r.top3.size() - 1).candidate.priorityTotal);
    }

    @Test
    void aSecondTriggerBeforeTheFirstRunStartsIsDropped() throws Exception {
        // AtomicInteger gives the anonymous listener a counter it can change, since a captured
        // local int could not be reassigned.
        AtomicInteger runs = new AtomicInteger();
        FendeTecProjectService.AnalysisListener counter = new FendeTecProjectService.AnalysisListener() {
            @Override public void onAnalysisStarted() { runs.incrementAndGet(); }
            @Override public void onAnalysisComplete(AnalysisResult result) {}
            @Override public void onAnalysisFailed(String errorMessage) {}
        };
        shop.service().addListener(counter);
        try {
            // Both calls run back to back in one body, so the second arrives before the first run
            // has started. The test expects only one onAnalysisStarted.
            shop.awaitAnalysis(() -> { shop.service().runAnalysis(null); shop.service().runAnalysis(null); });
        } finally {
            // Removing the listener in finally keeps it from counting runs of later tests, even
            // when the wait fails.
            shop.service().removeListener(counter);
        }
        assertEquals(1, runs.get());
    }

    @Test
    void analyzeFileScansOnlyTheClassesOfThatFile() throws Exception {
        AnalysisResult r = shop.invoke("FendeTec.AnalyzeFile", "shop/Pricing.java");

        // The single-file action scans 1 class here, against 6 for the whole project.
        assertEquals(1, r.totalClassesAnalyzed);
        assertEquals("Pricing", r.sequencedCandidates.get(0).candidate.className);
    }

    @Test
    void analyzeFileIsDisabledWithoutAJavaFile() {
        AnAction action = ActionManager.getInstance().getAction("FendeTec.AnalyzeFile");
        // An event with no file must leave the action disabled after update.
        AnActionEvent e = shop.event(null);
        action.update(e);
        assertFalse(e.getPresentation().isEnabled());
    }

    @Test
    void savingAJavaFileAnalysesItAgain() throws Exception {
        // The save goes through the host's fileSaved hook. awaitAnalysis returns the result of the
        // run that the save triggered.
        AnalysisResult r = shop.awaitAnalysis(() -> shop.host.fileSaved(shop.file("shop/Inventory.java")));

        assertEquals(1, r.totalClassesAnalyzed);
        assertNotNull(r.sequencedCandidates.stream()
                .filter(sc -> sc.candidate.className.equals("Inventory")).findFirst().orElse(null));
    }
}
