/*
 * Shows a strip summarizing the candidates the user has checked: the count, the summed priority
 * total, and any blocking dependencies left out of the selection. A button exports a report of
 * just those candidates. The owner calls update whenever the selection or the sequenced list
 * changes, and update caches both so the export button can re-filter them at click time. An empty
 * selection switches back to the hint label and hides the summary controls.
 */
package com.fendetec.ui;

import com.fendetec.actions.ReportExporter;
import com.fendetec.engine.DCASSequencer;
import com.fendetec.services.FendeTecProjectService;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

/**
 * SprintPlannerPanel — horizontal strip summarising the selected candidates.
 *
 * Shows a hint when nothing is selected. When 1+ classes are selected it shows:
 *   • the number of selected classes and their combined Ptotal
 *   • DCAS prerequisite warnings
 *   • "Export Sprint Plan" button that runs ReportExporter with a filtered candidate list
 */
class SprintPlannerPanel extends JPanel {

    private final Project                    project;
    private final JLabel                     summaryLabel;
    private final JLabel                     conflictLabel;
    private final JLabel                     emptyLabel;
    private final JButton                    exportBtn;
    /**
     * Both start empty, so an export attempt before the first update returns at once; each update
     * replaces both by reference.
     */
    private List<DCASSequencer.SequencedCandidate> allCandidates = Collections.emptyList();
    private Set<String>                      selection   = Collections.emptySet();

    /**
     * Every control is created once here; switching between the hint and the summary row only
     * changes visibility.
     */
    SprintPlannerPanel(Project project) {
        super(new BorderLayout(8, 0));
        this.project = project;
        setBackground(new Color(0x161B22));
        setBorder(new CompoundBorder(
            new MatteBorder(1, 0, 0, 0, new Color(0x30363D)),
            JBUI.Borders.empty(10, 14)
        ));

        // Empty state — shown when nothing selected
        emptyLabel = new JLabel(
            "<html><p style='color:#6C7086'>No classes selected.<br/>" +
            "Check the box next to any candidate in the <b>Candidates</b> tab " +
            "to add it to your sprint plan.</p></html>");
        emptyLabel.setFont(new Font("JetBrains Mono", Font.PLAIN, 11));
        emptyLabel.setBorder(JBUI.Borders.empty(8, 0));

        JLabel title = new JLabel("SPRINT PLAN  \u00b7  ");
        title.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        title.setForeground(new Color(0xBC8CFF));

        summaryLabel = new JLabel();
        summaryLabel.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        summaryLabel.setForeground(new Color(0xE6EDF3));

        conflictLabel = new JLabel();
        conflictLabel.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        conflictLabel.setForeground(new Color(0xF85149));

        exportBtn = new JButton("Export Sprint Plan");
        exportBtn.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        exportBtn.setToolTipText("Generate an HTML report for the selected classes only");
        // The button reads the cached selection at click time, not at the moment it became
        // visible.
        exportBtn.addActionListener(e -> exportSprint());

        // Inner layout (summary row)
        JPanel contentPanel = new JPanel(new BorderLayout(8, 0));
        contentPanel.setOpaque(false);
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        left.setOpaque(false);
        left.add(title); left.add(summaryLabel); left.add(conflictLabel);
        contentPanel.add(left,      BorderLayout.WEST);
        contentPanel.add(exportBtn, BorderLayout.EAST);

        // Wrapper: empty label on top, content panel below
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        // The hint sits above the summary row in one wrapper. In the empty state the title inside
        // the row stays visible while its other controls are hidden.
        wrapper.add(emptyLabel, BorderLayout.NORTH);
        wrapper.add(contentPanel, BorderLayout.CENTER);
        add(wrapper, BorderLayout.CENTER);

        // The panel starts in the empty state until the first update arrives.
        showEmpty();
    }

    void update(Set<String> selectedQNames,
                List<DCASSequencer.SequencedCandidate> all,
                Map<String, Double> projectAvgs) {
        this.selection   = selectedQNames;
        this.allCandidates = all;

        // An empty selection resets to the hint and skips all summary work.
        if (selectedQNames.isEmpty()) { showEmpty(); return; }

        // Dismiss the "no selection" prompt and show the sprint bar
        emptyLabel.setVisible(false);

        // Matching is by qualified name; selected names with no candidate in the list are simply
        // not counted.
        List<DCASSequencer.SequencedCandidate> selected = all.stream()
            .filter(sc -> selectedQNames.contains(sc.candidate.qualifiedName))
            .collect(Collectors.toList());

        // Example: two selected candidates with totals 0.80 and 0.45 give "2 selected · Σ Ptotal:
        // 1.25".
        double combined = selected.stream()
            .mapToDouble(sc -> sc.candidate.priorityTotal).sum();
        summaryLabel.setText(selected.size() + " selected  \u00b7  "
            + String.format("\u03a3 Ptotal: %.2f", combined) + "  ");
        summaryLabel.setVisible(true);

        // DCAS conflicts: selected candidate has a blockingDependency not in selection
        List<String> conflicts = new ArrayList<>();
        // Each blocking dependency of a selected candidate that is not itself selected adds one
        // "Class needs Dep" entry, so a shared missing prerequisite appears once for every
        // candidate that needs it.
        for (DCASSequencer.SequencedCandidate sc : selected) {
            for (String dep : sc.blockingDependencies) {
                if (!selectedQNames.contains(dep)) {
                    String shortDep = dep.contains(".")
                        ? dep.substring(dep.lastIndexOf('.') + 1) : dep;
                    conflicts.add(sc.candidate.className + " needs " + shortDep);
                }
            }
        }
        // The text and color switch together: a green confirmation when nothing is missing, a red
        // list otherwise.
        conflictLabel.setText(conflicts.isEmpty()
            ? "No DCAS conflicts"
            : "(!) Missing prerequisites: " + String.join(", ", conflicts));
        conflictLabel.setForeground(conflicts.isEmpty()
            ? new Color(0x4AC26B)
            : new Color(0xF85149));
        conflictLabel.setVisible(true);
        exportBtn.setVisible(true);
        // Revalidation after the visibility and text changes lets the row re-lay out for the
        // labels' new widths.
        revalidate(); repaint();
    }

    private void showEmpty() {
        emptyLabel.setVisible(true);
        summaryLabel.setVisible(false);
        conflictLabel.setVisible(false);
        exportBtn.setVisible(false);
        revalidate(); repaint();
    }

    private void exportSprint() {
        // No cached candidates means update has supplied none yet, so there is nothing to report.
        if (allCandidates.isEmpty()) return;
        // Rebuilds the same filtered list as update, using the cached selection.
        List<DCASSequencer.SequencedCandidate> sprintCandidates = allCandidates.stream()
            .filter(sc -> selection.contains(sc.candidate.qualifiedName))
            .collect(Collectors.toList());
        // Holds up to three selected candidates in descending priority-total order; a smaller
        // selection gives a shorter list.
        List<DCASSequencer.SequencedCandidate> top3 = sprintCandidates.stream()
            .sorted(Comparator.comparingDouble(
                (DCASSequencer.SequencedCandidate sc) -> sc.candidate.priorityTotal).reversed())
            .limit(3).collect(Collectors.toList());
        // The result records every cached candidate in the total count, only the selected ones in
        // the sprint count, and the current time.
        FendeTecProjectService.AnalysisResult sprintResult =
            new FendeTecProjectService.AnalysisResult(
                project.getName(), sprintCandidates, top3,
                allCandidates.size(), sprintCandidates.size(),
                System.currentTimeMillis(), false);
        // The exporter receives only the filtered result, so the report covers just the sprint
        // selection.
        ReportExporter.export(project, sprintResult);
    }
}
