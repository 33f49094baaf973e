/*
 * Drives the FENDETEC tool window's DashboardPanel through its Swing components after one project
 * analysis done in @BeforeAll. It clicks filter chips, the sort box, row buttons, heatmap cells,
 * the settings tab and the priority map. All component access runs on the event dispatch thread
 * through edt, which rethrows on the test thread whatever the body threw. The helpers find
 * components by type and by the text of labels and buttons. Every test shares the dashboard, its
 * rows and the analysis result, so each test undoes what it toggles, and @AfterEach resets the
 * filter bar.
 */
package com.fendetec.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendetec.Fixture;
import com.fendetec.services.FendeTecAppSettings;
import com.fendetec.services.FendeTecProjectService.AnalysisResult;
import com.intellij.openapi.wm.ToolWindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FENDETEC tool window as the start builds it, after Tools > Analyze Project. */
class DashboardTest {

    @TempDir static Path dir;
    static Fixture shop;
    static DashboardPanel dashboard;
    static AnalysisResult result;

    @BeforeAll
    static void analyze() throws Exception {
        shop = Fixture.shop(dir);
        // The panel is fetched before the analysis is invoked; the tests then read what that run
        // left in it.
        dashboard = shop.dashboard();
        result = shop.invoke("FendeTec.AnalyzeProject", null);
    }

    @AfterEach
    void backToDefaults() throws Exception {
        edt(() -> {
            button("All (").doClick();
            for (String box : List.of("Expert mode", "Unreviewed only", "Show dismissed")) {
                if (button(box).isSelected()) button(box).doClick();
            }
        });
    }

    @Test
    void showsSummaryTopThreeTiersAndHeatmap() throws Exception {
        int n = result.sequencedCandidates.size();
        assertEquals(4, n, "Inventory, Ledger, Courier, Pricing");
        edt(() -> {
            assertTrue(texts(dashboard).contains("6 classes analysed  ·  4 candidates found"));
            assertTrue(texts(dashboard).contains("Model: answered"));
            // There are four candidates, but only three recommendation cards.
            assertEquals(3, all(dashboard, RecommendationCard.class).size());
            assertEquals(n, rows().size());
            assertTrue(texts(dashboard).stream().anyMatch(t -> t.startsWith("First analysis done: 4 candidates")));
            // A heatmap cell is labelled with the package name, two spaces, and its candidate
            // count in parentheses.
            assertTrue(buttons(all(dashboard, HeatmapPanel.class).get(0)).stream()
                    .anyMatch(b -> b.getText().equals("billing  (1)")));
        });
    }

    @Test
    void smellChipsFilterTheList() throws Exception {
        edt(() -> {
            // Chip labels end with their count. button() matches by prefix, so "God Class (" finds
            // that chip whatever its count.
            button("Long Method (1)").doClick();
            assertEquals(List.of("Pricing"), rowClasses());
            // Pricing drops out here, so picking another chip replaces the filter rather than
            // adding to it.
            button("God Class (").doClick();
            assertTrue(rowClasses().containsAll(List.of("Inventory", "Ledger")));
            assertFalse(rowClasses().contains("Pricing"));
        });
    }

    @Test
    void sortByPriorityListsTheHighestFirstWithinEachTier() throws Exception {
        edt(() -> {
            JComboBox<?> sort = all(dashboard, JComboBox.class).get(0);
            sort.setSelectedItem(DashboardPanel.SortMode.PRIORITY);
            // priorityOf looks a row up by class name, which assumes class names are unique among
            // the candidates.
            List<Double> totals = rows().stream().map(r -> priorityOf(r)).toList();
            for (int i = 1; i < totals.size(); i++) {
                // Totals only need to fall between neighbours in the same tier; a rise is allowed
                // across a tier change.
                assertTrue(totals.get(i - 1) >= totals.get(i) || tierOf(i - 1) != tierOf(i));
            }
            // DCAS order is restored here, because @AfterEach does not touch the sort box.
            sort.setSelectedItem(DashboardPanel.SortMode.DCAS);
        });
    }

    @Test
    void dismissHidesARowUntilShowDismissed() throws Exception {
        edt(() -> {
            ExpandableRow pricing = row("Pricing");
            // The "×" button dismisses the row. A dismissed row's label gains the suffix "
            // [dismissed]", which row() also matches.
            buttonIn(pricing, "×").doClick();
            assertFalse(rowClasses().contains("Pricing"));
            button("Show dismissed").doClick();
            assertTrue(texts(dashboard).contains("Pricing  [dismissed]"));
            // The row is restored and dismissed rows hidden again, so Pricing shows normally for
            // later tests.
            buttonIn(row("Pricing"), "Restore").doClick();
            button("Show dismissed").doClick();
            assertTrue(rowClasses().contains("Pricing"));
        });
    }

    @Test
    void expandingARowMarksItReviewedAndItsToggleThenReadsReviewed() throws Exception {
        edt(() -> {
            // Expanding a row counts as reviewing it, and its toggle then reads "[reviewed] ✓".
            expand("Ledger");
            assertTrue(buttons(row("Ledger")).stream().anyMatch(b -> "[reviewed] ✓".equals(b.getText())));
            button("Unreviewed only").doClick();
            assertFalse(rowClasses().contains("Ledger"));
            button("Unreviewed only").doClick();
            // The last click un-reviews Ledger. The "[reviewed]" prefix matches the "[reviewed] ✓"
            // text.
            buttonIn(row("Ledger"), "[reviewed]").doClick();
        });
    }

    @Test
    void unreviewedOnlyHidesReviewedRows() throws Exception {
        edt(() -> {
            buttonIn(row("Courier"), "Mark reviewed").doClick();
            button("Unreviewed only").doClick();
            assertFalse(rowClasses().contains("Courier"));
            // Four rows minus the reviewed Courier leaves three.
            assertEquals(3, rows().size());
        });
    }

    @Test
    void expertModeShowsSequenceAndSprintSelectionWarnsOfMissingPrerequisites() throws Exception {
        edt(() -> {
            button("Expert mode").doClick();
            // In expert mode a row's first JCheckBox selects it for the sprint.
            AbstractButton courierInSprint = all(row("Courier"), JCheckBox.class).get(0);
            courierInSprint.doClick();
            SprintPlannerPanel sprint = all(dashboard, SprintPlannerPanel.class).get(0);
            // Courier needs Inventory in the DCAS sequence, so choosing Courier alone warns.
            // Adding Inventory clears the warning, and both boxes are then unticked.
            assertTrue(texts(sprint).contains("(!) Missing prerequisites: Courier needs Inventory"), texts(sprint).toString());
            all(row("Inventory"), JCheckBox.class).get(0).doClick();
            assertTrue(texts(sprint).contains("No DCAS conflicts"));
            all(row("Inventory"), JCheckBox.class).get(0).doClick();
            all(row("Courier"), JCheckBox.class).get(0).doClick();
        });
    }

    @Test
    void heatmapCellFiltersByPackageAndAllPackagesClears() throws Exception {
        edt(() -> {
            HeatmapPanel heatmap = all(dashboard, HeatmapPanel.class).get(0);
            JTabbedPane tabs = all(dashboard, JTabbedPane.class).get(0);
            // Tab 4 is selected first, so the test can see the cell click switch back to tab 0,
            // the list.
            tabs.setSelectedIndex(4);
            buttons(heatmap).stream().filter(b -> b.getText().equals("billing  (1)")).findFirst().get().doClick();
            assertEquals(0, tabs.getSelectedIndex());
            assertEquals(List.of("Ledger"), rowClasses());
            buttons(heatmap).stream().filter(b -> b.getText().equals("All packages")).findFirst().get().doClick();
            assertEquals(4, rows().size());
        });
    }

    @Test
    void settingsTabLimitsTheRowsShownAndTop3FollowsItsSetting() throws Exception {
        edt(() -> {
            PluginSettingsPanel settings = all(dashboard, PluginSettingsPanel.class).get(0);
            // The first spinner on the settings tab limits how many rows are shown: 3 of the 4
            // candidates. Clicking "All (" re-filters, so the list reflects the new limit.
            all(settings, JSpinner.class).get(0).setValue(3);
            buttonIn(settings, "Apply settings").doClick();
            button("All (").doClick();
            assertEquals(3, rows().size());
            assertTrue(texts(dashboard).stream().anyMatch(t -> t.startsWith("Showing 3 of 4")));

            // The setting is written directly, and "All (" is clicked to refresh, after which the
            // top-3 panel is hidden.
            FendeTecAppSettings.getInstance().getSettings().showTop3Summary = false;
            button("All (").doClick();
            assertFalse(all(dashboard, Top3Panel.class).get(0).isVisible());

            FendeTecAppSettings.getInstance().getSettings().showTop3Summary = true;
            // The summary is switched back on and the limit reset to 10, so later tests see all
            // four rows.
            all(settings, JSpinner.class).get(0).setValue(10);
            buttonIn(settings, "Apply settings").doClick();
        });
    }

    @Test
    void priorityMapToggles() throws Exception {
        edt(() -> {
            QuadrantPanel map = all(dashboard, QuadrantPanel.class).get(0);
            button("Priority map").doClick();
            assertTrue(map.isVisible());
            // The map is sized and painted into an off-screen image so pixel colours can be read.
            // The probes lie 8 pixels from the centre (150, 100): top-left, top-right and
            // bottom-left. Each expected colour is the quadrant colour darkened twice.
            map.setSize(300, 200);
            BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
            map.paint(image.getGraphics());
            // Just inside the axes' crossing: Quick Wins, Plan Carefully and Low Priority.
            int[][] quadrants = {{142, 92, 0x4AC26B}, {158, 92, 0xF0883E}, {142, 108, 0x39C5CF}};
            for (int[] q : quadrants) {
                assertEquals(new Color(q[2]).darker().darker().getRGB(), image.getRGB(q[0], q[1]));
            }
            button("Priority map").doClick();
            assertFalse(map.isVisible());
        });
    }

    @Test
    void scoringDetailsInExpertModeStayWithinTheVisibleWidth() throws Exception {
        // A visible frame is needed so layout gives the list and its viewport real widths.
        JFrame frame = inFrame();
        edt(() -> {
            button("Expert mode").doClick();
            expand("Inventory");
        });
        // The click runs in its own edt call, after the expand has been processed.
        edt(() -> buttonIn(row("Inventory"), "See scoring details").doClick());
        // Sleeping and then running an empty edt call, five times over, lets queued layout and
        // repaint events finish before widths are read. invokeAndWait returns only after the
        // events queued ahead of it have run.
        for (int i = 0; i < 5; i++) { Thread.sleep(100); edt(() -> {}); }
        edt(() -> {
            TieredCandidateList list = all(dashboard, TieredCandidateList.class).get(0);
            // The list is measured against the viewport that encloses it; a wider list would need
            // horizontal scrolling.
            int visible = SwingUtilities.getAncestorOfClass(JViewport.class, list).getWidth();
            // Expanding counted as a review; the toggle takes it back for the other tests.
            buttonIn(row("Inventory"), "[reviewed]").doClick();
            // The frame is disposed before the assertion, so a failure does not leave it open.
            frame.dispose();
            assertTrue(list.getWidth() <= visible, list.getWidth() + " px in a " + visible + " px view");
        });
    }

    @Test
    void infoProseWrapsWithinTheVisibleWidth() throws Exception {
        JFrame frame = inFrame();
        JTabbedPane tabs = all(dashboard, JTabbedPane.class).get(0);
        // Tab 3 holds the InfoReferencePanel.
        edt(() -> tabs.setSelectedIndex(3));
        for (int i = 0; i < 5; i++) { Thread.sleep(100); edt(() -> {}); }
        edt(() -> {
            JViewport viewport = all(all(dashboard, InfoReferencePanel.class).get(0), JViewport.class).get(0);
            int width = viewport.getView().getWidth();
            // The list tab is selected again before the frame closes, for the tests that follow.
            tabs.setSelectedIndex(0);
            frame.dispose();
            assertTrue(width <= viewport.getWidth(), width + " px in a " + viewport.getWidth() + " px view");
        });
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    /** The tool window in a frame of ordinary size. */
    static JFrame inFrame() throws Exception {
        JFrame frame = new JFrame();
        edt(() -> {
            frame.add(ToolWindowManager.getInstance(shop.host.project).getToolWindow("FENDETEC").getComponent());
            frame.setSize(800, 850);
            frame.setVisible(true);
        });
        return frame;
    }

    /** A click on the row's class name, which expands or collapses it. */
    static void expand(String className) {
        JLabel name = all(row(className), JLabel.class).stream().filter(l -> className.equals(l.getText())).findFirst().get();
        // A synthetic MOUSE_CLICKED with a click count of 1 is sent straight to the label, so the
        // row's mouse handling runs without a real pointer.
        name.dispatchEvent(new MouseEvent(name, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    }

    /**
     * Like Runnable, except that the body may throw checked exceptions.
     */
    interface Body { void run() throws Exception; }

    static void edt(Body body) throws Exception {
        // One-element arrays carry the throwable out of the lambda, which can only capture
        // effectively final locals.
        Exception[] failure = new Exception[1];
        Error[] error = new Error[1];
        SwingUtilities.invokeAndWait(() -> {
            // Errors are caught separately because assertion failures are AssertionErrors, not
            // Exceptions. Both are rethrown on the test thread so JUnit reports them.
            try { body.run(); } catch (Exception e) { failure[0] = e; } catch (Error e) { error[0] = e; }
        });
        if (error[0] != null) throw error[0];
        if (failure[0] != null) throw failure[0];
    }

    static <T> List<T> all(Component root, Class<T> type) {
        return Fixture.find(root, type::isInstance).stream().map(type::cast).toList();
    }

    static List<String> texts(Component root) {
        // Labels with null text are dropped so callers can use String methods on each entry.
        return all(root, JLabel.class).stream().map(JLabel::getText).filter(t -> t != null).toList();
    }

    static List<AbstractButton> buttons(Component root) { return all(root, AbstractButton.class); }

    /**
     * Returns the first button whose text starts with prefix. Otherwise it throws an
     * AssertionError naming the prefix, so the failure says which button was missing.
     */
    static AbstractButton buttonIn(Component root, String prefix) {
        return buttons(root).stream().filter(b -> b.getText() != null && b.getText().startsWith(prefix))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + prefix));
    }

    static AbstractButton button(String prefix) {
        // The search is limited to the filter bar, so a row button with the same text is never
        // picked.
        return buttonIn(all(dashboard, FilterSortBar.class).get(0), prefix);
    }

    static List<ExpandableRow> rows() { return all(all(dashboard, TieredCandidateList.class).get(0), ExpandableRow.class); }

    static List<String> rowClasses() {
        // A row's class is its first label whose text equals some candidate's class name. The
        // result is "?" when none matches, as for a dismissed row labelled with the suffix.
        return rows().stream().map(r -> texts(r).stream().filter(t -> result.sequencedCandidates.stream()
                .anyMatch(sc -> sc.candidate.className.equals(t))).findFirst().orElse("?")).toList();
    }

    static ExpandableRow row(String className) {
        return rows().stream().filter(r -> texts(r).stream()
                        .anyMatch(t -> t.equals(className) || t.equals(className + "  [dismissed]"))).findFirst()
                .orElseThrow(() -> new AssertionError("no row " + className));
    }

    private static double priorityOf(ExpandableRow r) {
        // This relies on rows() and rowClasses() listing rows in the same order.
        String cls = rowClasses().get(rows().indexOf(r));
        return result.sequencedCandidates.stream().filter(sc -> sc.candidate.className.equals(cls))
                .findFirst().get().candidate.priorityTotal;
    }

    private static int tierOf(int index) {
        String cls = rowClasses().get(index);
        // Tiers are compared by enum ordinal, and the sort test only checks them for equality.
        return result.sequencedCandidates.stream().filter(sc -> sc.candidate.className.equals(cls))
                .findFirst().get().candidate.priorityBreakdown.tier.ordinal();
    }
}
