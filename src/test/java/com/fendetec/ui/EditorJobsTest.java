/*
 * Runs one project analysis on the shop fixture before any test, then checks the editor-side
 * features against that shared result and dashboard: the gutter marker on class names, Apply
 * Refactoring on a present and a missing file, the HTML report and the trend tab. The static
 * fields are set once and never reset, so state left by one test, such as the extra analysis in
 * the trend test, is visible to tests that run after it. Expected rows and banner text are built
 * from the result's sequenced candidates through the candidate and sequence helpers.
 */
package com.fendetec.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendetec.Fixture;
import com.fendetec.actions.RefactoringLauncher;
import com.fendetec.model.RefactoringCandidate;
import com.fendetec.services.FendeTecProjectService.AnalysisResult;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiJavaFile;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gutter markers, Apply Refactoring, the active-file banner, Export Report and the Trend tab. */
class EditorJobsTest {

    /**
     * Static, so JUnit creates one directory for the whole class before the BeforeAll method runs.
     */
    @TempDir static Path dir;
    static Fixture shop;
    static DashboardPanel dashboard;
    static AnalysisResult result;

    @BeforeAll
    static void analyze() throws Exception {
        shop = Fixture.shop(dir);
        dashboard = shop.dashboard();
        // The returned result is the source for the candidate and sequence helpers and for the
        // export rows.
        result = shop.invoke("FendeTec.AnalyzeProject", null);
    }

    @Test
    void lineMarkerSitsOnACandidateClassNameOnly() {
        // Assumes this plugin's provider is the first one the host registered.
        FendeTecLineMarkerProvider provider = (FendeTecLineMarkerProvider) shop.host.lineMarkerProviders.get(0);
        // PSI is read inside a read action. The marker is asked for on the class name identifier,
        // the element the provider is expected to mark.
        LineMarkerInfo<?> marker = ReadAction.compute(() -> provider.getLineMarkerInfo(
                ((PsiJavaFile) shop.psi("shop/Inventory.java")).getClasses()[0].getNameIdentifier()));
        assertTrue(marker.getLineMarkerTooltip().contains("<b>FENDETEC</b> · God Class"), marker.getLineMarkerTooltip());
        // Util is expected not to be a candidate, so the provider gives no marker for it.
        assertNull(ReadAction.compute(() -> provider.getLineMarkerInfo(
                ((PsiJavaFile) shop.psi("shop/Util.java")).getClasses()[0].getNameIdentifier())));
    }

    @Test
    void applyRefactoringOpensTheClassAndInvokesTheIdeRefactoringAtIt() throws Exception {
        RefactoringCandidate inventory = candidate("Inventory");
        // The class offset is taken before the launch so it can be matched against the offset in
        // the notification text.
        int classOffset = ReadAction.compute(() -> {
            PsiClass c = ((PsiJavaFile) shop.psi("shop/Inventory.java")).getClasses()[0];
            return c.getTextOffset();
        });
        // SHOWN keeps every notification of the session, oldest first, so the one this launch adds
        // sits at the current size.
        int shown = Notification.SHOWN.size();
        SwingUtilities.invokeAndWait(() -> RefactoringLauncher.launch(shop.host.project, inventory));
        // Waits for the fixture's analysis to end before the editor, notification and banner are
        // checked.
        shop.waitForAnalysisEnd();

        assertEquals("Inventory.java", FileEditorManager.getInstance(shop.host.project).getSelectedFiles()[0].getName());
        Notification n = Notification.SHOWN.get(shown);
        assertEquals("Extract Class requested on Inventory.java at offset " + classOffset
                + " (this host has no refactoring engine).", n.getContent());
        // Expected banner shape: "Inventory  —  God Class  ·  Seq #<order>  ·  <tier label>", read
        // on the event thread.
        SwingUtilities.invokeAndWait(() -> assertTrue(DashboardTest.texts(dashboard).contains(
                "Inventory  —  God Class  ·  Seq #" + sequence("Inventory") + "  ·  "
                        + inventory.priorityBreakdown.tier.label), "the banner names the open file's candidate"));
    }

    @Test
    void applyRefactoringOnAMissingFileWarns() throws Exception {
        RefactoringCandidate c = candidate("Pricing");
        // Copies every field of the Pricing candidate except the path, which now points at a file
        // that does not exist.
        RefactoringCandidate moved = new RefactoringCandidate(c.id, c.className, c.qualifiedName,
                dir.resolve("gone/Pricing.java").toString(), c.smellType, c.featureVector, c.confidenceScore,
                c.priorityTotal, c.priorityBreakdown, c.metricDelta, c.sequenceOrder, c.dependencies, c.dependents);
        int shown = Notification.SHOWN.size();
        RefactoringLauncher.launch(shop.host.project, moved);

        Notification n = Notification.SHOWN.get(shown);
        assertEquals(NotificationType.WARNING, n.getType());
        assertEquals("File not found: " + moved.filePath, n.getContent());
    }

    @Test
    void exportReportWritesTheSequencedCandidates() throws Exception {
        File out = dir.resolve("report.html").toFile();
        AbstractButton export = (AbstractButton) Fixture.find(dashboard,
                c -> c instanceof AbstractButton b && "Export Report".equals(b.getText())).get(0);
        // invokeLater rather than invokeAndWait, because the click opens a file chooser that would
        // hold the event thread until it closes.
        SwingUtilities.invokeLater(export::doClick);
        JFileChooser chooser = null;
        // Polls up to 200 times at 50 ms, about 10 seconds, for a showing window that holds a
        // JFileChooser; if none appears, chooser stays null and the next step fails.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !Fixture.find(w, c -> c instanceof JFileChooser).isEmpty()) {
                    chooser = (JFileChooser) Fixture.find(w, c -> c instanceof JFileChooser).get(0);
                }
            }
        }
        // An effectively final copy, so the lambda below can use it.
        JFileChooser dialog = chooser;
        SwingUtilities.invokeAndWait(() -> {
            // Picks "report" without the extension while the test reads "report.html", so the
            // export is expected to add ".html".
            dialog.setSelectedFile(new File(out.getPath().replace(".html", "")));
            dialog.approveSelection();
        });
        // Polls up to 100 times at 50 ms, about 5 seconds, for the file to appear before reading
        // it.
        for (int i = 0; i < 100 && !out.exists(); i++) Thread.sleep(50);

        String html = Files.readString(out.toPath());
        assertTrue(html.contains("Project: <b style='color:#cdd6f4'>src</b>"));
        // Each sequenced candidate must have a row holding its order, topological level, qualified
        // name as a title, and class name.
        for (var sc : result.sequencedCandidates) {
            assertTrue(html.contains("<td>#" + sc.sequenceOrder + "</td><td>" + sc.topologicalLevel + "</td><td title='"
                    + sc.candidate.qualifiedName + "'>" + sc.candidate.className + "</td>"), sc.candidate.className);
        }
    }

    @Test
    void trendTabChartsEveryScan() throws Exception {
        // A second scan, so the trend tab has a "Scan 2" entry; the candidate total is expected to
        // stay the same, which gives the Stable text.
        shop.invoke("FendeTec.AnalyzeProject", null);
        SwingUtilities.invokeAndWait(() -> {
            TrendPanel trend = (TrendPanel) Fixture.find(dashboard, c -> c instanceof TrendPanel).get(0);
            assertEquals(1, Fixture.find(trend, c -> c instanceof TrendChartComponent).size());
            assertTrue(DashboardTest.texts(trend).stream().anyMatch(t -> t.startsWith("Scan 2")));
            assertTrue(DashboardTest.texts(trend).contains("Stable -- no change in total candidates since the first scan."));
        });
    }

    /**
     * Takes the first sequenced candidate with this simple name; orElseThrow fails the test when
     * there is none.
     */
    private static RefactoringCandidate candidate(String className) {
        return result.sequencedCandidates.stream().filter(sc -> sc.candidate.className.equals(className))
                .findFirst().orElseThrow().candidate;
    }

    private static int sequence(String className) {
        return result.sequencedCandidates.stream().filter(sc -> sc.candidate.className.equals(className))
                .findFirst().orElseThrow().sequenceOrder;
    }
}
