/*
 * Writes an analysis result to an HTML file the user picks and opens it in the browser. export()
 * drives a Swing save dialog, forces a .html suffix, builds the page with buildHtml and reports
 * write failures in an error dialog. buildHtml assembles one string with inline dark-theme CSS, a
 * header, three summary badges from badge(), an optional top-three table and a table of every
 * sequenced candidate ordered by sequenceOrder. Text from the project or candidates passes through
 * esc() before insertion.
 */
package com.fendetec.actions;

import com.fendetec.model.PriorityTier;
import com.fendetec.services.FendeTecProjectService;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Exports a FENDETEC analysis result as a self-contained HTML report.
 *
 * Opens a save-file dialog defaulting to
 *   ~/fendetec-report-<timestamp>.html
 * and opens the result in the browser via {@link BrowserUtil#browse(java.net.URI)}.
 */
public final class ReportExporter {

    private ReportExporter() {}

    /**
     * Shows a save-file dialog, writes the HTML report, then opens it.
     *
     * @param project the current project (its name appears in the report)
     * @param result  the analysis result to export
     */
    public static void export(Project project,
                              FendeTecProjectService.AnalysisResult result) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Export FENDETEC Report");

        // The default name embeds the current local time with pattern yyyyMMdd-HHmm, so two
        // exports in the same minute propose the same file name.
        String defaultName = "fendetec-report-"
                + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date())
                + ".html";
        fc.setSelectedFile(new File(System.getProperty("user.home"), defaultName));
        fc.setFileFilter(new FileNameExtensionFilter("HTML files", "html"));

        // A null parent gives the dialog no owner window; cancelling, closing or an error all
        // return without writing anything.
        int choice = fc.showSaveDialog(null);
        if (choice != JFileChooser.APPROVE_OPTION) return;

        File out = fc.getSelectedFile();
        // The suffix check is case-sensitive: "report" becomes "report.html", while "report.HTML"
        // becomes "report.HTML.html".
        if (!out.getName().endsWith(".html")) {
            out = new File(out.getPath() + ".html");
        }

        try {
            String html = buildHtml(project.getName(), result);
            // writeString encodes as UTF-8, matching the page's meta charset, and replaces any
            // existing file at that path.
            Files.writeString(out.toPath(), html);
            BrowserUtil.browse(out.toURI());
        } catch (IOException e) {
            // Only IOException is caught here; the dialog shows its message and no browser is
            // opened.
            JOptionPane.showMessageDialog(null,
                    "Failed to write report:\n" + e.getMessage(),
                    "FENDETEC Export Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    // ── HTML generation ──────────────────────────────────────────────────────

    private static String buildHtml(String projectName,
                                     FendeTecProjectService.AnalysisResult r) {
        // The Generated time comes from the result's analysisTimestampMs, not from when the report
        // is written.
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(r.analysisTimestampMs));

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html lang='en'><head><meta charset='UTF-8'>");
        sb.append("<title>FENDETEC Report — ").append(esc(projectName)).append("</title>");
        sb.append("<style>");
        sb.append("body{font-family:'JetBrains Mono',monospace;background:#1e1e2e;color:#cdd6f4;margin:0;padding:24px}");
        sb.append("h1{color:#cba6f7;font-size:1.4em}h2{color:#89dceb;font-size:1.1em;margin-top:32px}");
        sb.append(".summary{display:flex;gap:24px;margin:16px 0}");
        sb.append(".badge{background:#181825;padding:8px 16px;border-radius:6px}");
        sb.append(".badge span{color:#89dceb;font-size:1.3em;font-weight:bold}");
        sb.append("table{width:100%;border-collapse:collapse;margin-top:12px;font-size:.85em}");
        sb.append("th{background:#313244;color:#cba6f7;text-align:left;padding:6px 10px}");
        sb.append("td{padding:5px 10px;border-bottom:1px solid #313244}");
        // Tier classes are upper case to match PriorityTier.name() used in the rows, while risk
        // classes are lower case to match buildRisk.name().toLowerCase().
        sb.append(".CRITICAL{color:#f38ba8}.HIGH{color:#fab387}.MEDIUM{color:#f9e2af}.LOW{color:#a6e3a1}");
        sb.append(".safe{color:#a6e3a1}.low{color:#f9e2af}.medium{color:#fab387}.high{color:#f38ba8}");
        sb.append("</style></head><body>");

        // Header
        sb.append("<h1>FENDETEC Refactoring Report</h1>");
        // moeConnected only switches the header label between "connected" and "local heuristic".
        sb.append("<p style='color:#6c7086'>Project: <b style='color:#cdd6f4'>")
          .append(esc(projectName)).append("</b>")
          .append(" &nbsp;·&nbsp; Generated: ").append(ts)
          .append(" &nbsp;·&nbsp; MoE: ")
          .append(r.moeConnected ? "connected" : "local heuristic")
          .append("</p>");

        // Summary badges
        sb.append("<div class='summary'>");
        badge(sb, "Classes Analysed", String.valueOf(r.totalClassesAnalyzed));
        badge(sb, "Candidates Found", String.valueOf(r.totalCandidatesFound));
        // The critical badge counts CRITICAL tiers among top3 entries only, so it is at most the
        // size of top3 and can differ from the number of CRITICAL rows in the full table.
        long critical = r.top3.stream()
                .filter(sc -> sc.candidate.priorityBreakdown.tier == PriorityTier.CRITICAL)
                .count();
        badge(sb, "Critical Priority", String.valueOf(critical));
        sb.append("</div>");

        // Top-3
        if (!r.top3.isEmpty()) {
            // With an empty top3 this heading and table are omitted, while the full sequence table
            // below is always written, even with no rows.
            sb.append("<h2>Top-3 Priority Actions</h2>");
            sb.append("<table><tr><th>#</th><th>Class</th><th>Smell</th>")
              .append("<th>Ptotal</th><th>Tier</th><th>Seq</th><th>Strategy</th></tr>");
            // Rank numbers rows 1, 2, 3 in list order, independent of the sequence number shown in
            // the Seq column.
            int rank = 1;
            for (var sc : r.top3) {
                var c = sc.candidate;
                String tier = c.priorityBreakdown.tier.name();
                // Priority is printed to three decimals, e.g. 0.41236 as 0.412, and the tier name
                // doubles as the CSS class that colours both the Ptotal and Tier cells.
                sb.append("<tr>")
                  .append("<td>").append(rank++).append("</td>")
                  .append("<td>").append(esc(c.className)).append("</td>")
                  .append("<td>").append(esc(c.smellType.displayName)).append("</td>")
                  .append("<td class='").append(tier).append("'>")
                  .append(String.format("%.3f", c.priorityTotal)).append("</td>")
                  .append("<td class='").append(tier).append("'>").append(tier).append("</td>")
                  .append("<td>#").append(sc.sequenceOrder).append("</td>")
                  .append("<td>").append(esc(c.smellType.refactoringStrategy)).append("</td>")
                  .append("</tr>");
            }
            sb.append("</table>");
        }

        // Full sequenced list
        sb.append("<h2>Full Refactoring Sequence (DCAS-ordered)</h2>");
        sb.append("<table><tr><th>Seq</th><th>Level</th><th>Class</th><th>Smell</th>")
          .append("<th>Ptotal</th><th>CS</th><th>Tier</th><th>Risk</th></tr>");
        // sorted() orders a stream of the entries by sequenceOrder, leaving
        // result.sequencedCandidates in its existing order.
        r.sequencedCandidates.stream()
                .sorted(Comparator.comparingInt(sc -> sc.sequenceOrder))
                .forEach(sc -> {
                    var c = sc.candidate;
                    String tier = c.priorityBreakdown.tier.name();
                    // Lowercasing the risk enum name picks the matching CSS colour rule when it is
                    // one of safe, low, medium or high.
                    String riskClass = sc.buildRisk.name().toLowerCase();
                    // Each row shows the short class name with the qualified name as hover title,
                    // and renders confidenceScore as a whole percentage, e.g. 0.87 as 87%.
                    sb.append("<tr>")
                      .append("<td>#").append(sc.sequenceOrder).append("</td>")
                      .append("<td>").append(sc.topologicalLevel).append("</td>")
                      .append("<td title='").append(esc(c.qualifiedName)).append("'>")
                      .append(esc(c.className)).append("</td>")
                      .append("<td>").append(esc(c.smellType.displayName)).append("</td>")
                      .append("<td class='").append(tier).append("'>")
                      .append(String.format("%.3f", c.priorityTotal)).append("</td>")
                      .append("<td>").append(String.format("%.0f%%", c.confidenceScore * 100)).append("</td>")
                      .append("<td class='").append(tier).append("'>").append(tier).append("</td>")
                      .append("<td class='").append(riskClass).append("'>")
                      .append(sc.buildRisk.label).append("</td>")
                      .append("</tr>");
                });
        sb.append("</table>");

        sb.append("<p style='color:#45475a;margin-top:32px;font-size:.75em'>")
          .append("Generated by FENDETEC v1.1</p>");
        sb.append("</body></html>");
        return sb.toString();
    }

    private static void badge(StringBuilder sb, String label, String value) {
        sb.append("<div class='badge'>")
          .append("<div style='color:#6c7086;font-size:.8em'>").append(esc(label)).append("</div>")
          .append("<span>").append(esc(value)).append("</span>")
          .append("</div>");
    }

    /**
     * Null maps to an empty string, and & is replaced first so the ampersands added for &lt; and
     * &gt; are not escaped a second time.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
