/*
 * Builds a static, scrollable reference page that explains the smell types, the WMCA score formula
 * and its inputs, the priority tiers, the DCAS ordering steps and the build-risk levels. The
 * constructor calls buildContent once and wraps the result in a scroll pane that scrolls only
 * vertically. The only data read comes from SmellType; every other number and threshold on the
 * page is literal text. buildContent stacks rows top to bottom with BoxLayout, and every private
 * static factory returns one styled row that is left-aligned and has an unbounded maximum width,
 * so it stretches across the column.
 */
package com.fendetec.ui;

import com.fendetec.model.SmellType;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

public final class InfoReferencePanel extends JPanel {

    /**
     * Colours are 24-bit RGB hex values. TEXT_MUTE's value is also written literally as #8B949E
     * inside the HTML spans of smellCard, wmcaVarCard and dcasStep, so changing one without the
     * others leaves those descriptions a different grey from the plain muted labels.
     */
    private static final Color BG = new Color(0x0D1117);
    private static final Color SURFACE = new Color(0x161B22);
    private static final Color BORDER = new Color(0x30363D);
    private static final Color TEXT = new Color(0xE6EDF3);
    private static final Color TEXT_MUTE = new Color(0x8B949E);
    private static final Color TEXT_DIM = new Color(0x6E7681);
    private static final Color PURPLE = new Color(0xBC8CFF);
    private static final Color BLUE = new Color(0x58A6FF);
    private static final Color CYAN = new Color(0x39C5CF);
    private static final Color GREEN = new Color(0x4AC26B);
    private static final Color YELLOW = new Color(0xE3B341);
    private static final Color ORANGE = new Color(0xF0883E);
    private static final Color RED = new Color(0xF85149);

    /**
     * Everything is laid out once, at construction; the class has no method that rebuilds or
     * updates the content afterwards.
     */
    public InfoReferencePanel() {
        super(new BorderLayout());
        setBackground(BG);
        JPanel content = buildContent();
        JBScrollPane scroll = new JBScrollPane(content);
        // Removes the scroll pane's own border, so only the padding set in buildContent frames the
        // page.
        scroll.setBorder(null);
        // The content never asks for more than the visible width, so the prose wraps. Content wider
        // than the viewport is clipped, not scrolled: single-line labels such as the formula lose
        // their right end in a narrow window.
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Each scroll unit moves 16 pixels, so arrow clicks and wheel scrolling cover a useful
        // distance.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * Rows appear in the order they are added, and each vertical strut is a fixed pixel gap: 20
     * under the title, 16 between sections, 3 to 8 between rows of a section, and 24 at the end.
     * BoxLayout lines up children by their alignmentX, so every row factory sets LEFT_ALIGNMENT; a
     * row added without it would not line up with the others.
     */
    private static JPanel buildContent() {
        JPanel p = new JPanel() {
            @Override public Dimension getPreferredSize() {
                // This is recomputed on every layout query: the natural size goes to
                // TieredCandidateList.withinViewport together with this panel, and the
                // constructor's horizontal-scroll policy relies on the width that call returns.
                return TieredCandidateList.withinViewport(this, super.getPreferredSize());
            }
        };
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(BG);
        // Adds 16 pixels of padding on every side, scaled for the screen by JBUI.
        p.setBorder(JBUI.Borders.empty(16, 16, 16, 16));
        p.add(heading1("FENDETEC"));
        p.add(Box.createVerticalStrut(20));
        p.add(heading2("What are Code Smells?"));
        p.add(Box.createVerticalStrut(4));
        p.add(bodyText(
                "A code smell is a surface-level pattern in your source code that often signals a deeper design problem. Unlike bugs, smelly code still runs -- but it makes the code harder to understand, test, and change safely over time. Left unchecked, smells accumulate into technical debt that slows every future feature."));
        p.add(Box.createVerticalStrut(16));
        // The count in this heading and the card loop below both come from SmellType.values(), so
        // adding or removing a constant updates them together; cards follow the enum's declaration
        // order.
        p.add(heading2("Detected Smell Types  (" + SmellType.values().length + ")"));
        p.add(Box.createVerticalStrut(6));
        for (var s : SmellType.values()) {
            p.add(smellCard(s));
            p.add(Box.createVerticalStrut(4));
        }
        p.add(Box.createVerticalStrut(16));
        p.add(heading2("WMCA Priority Formula"));
        p.add(Box.createVerticalStrut(4));
        p.add(bodyText("Each candidate receives a Ptotal score (0.0 to 1.0). Higher scores indicate greater urgency to refactor. The formula:"));
        p.add(Box.createVerticalStrut(6));
        // The formula is literal text and is not built from any weights or inputs, so it must be
        // edited by hand if the scoring changes.
        p.add(formula("Ptotal = [ b(a*En + (1-a)*Hn) + (1-b)*CMn ] x CLn x CS  +  w1*SRn  +  w2*Dn"));
        p.add(Box.createVerticalStrut(8));
        p.add(wmcaVarCard("En -- Strategic Importance", "How many classes depend on or are depended on by this class (dependency-graph centrality). High centrality = fixing this class improves a larger part of your architecture."));
        p.add(Box.createVerticalStrut(3));
        p.add(wmcaVarCard("Hn -- Runtime Impact", "How frequently this class appears in hot execution paths (derived from log analysis). High Hn means structural problems here impose the greatest runtime cost."));
        p.add(Box.createVerticalStrut(3));
        p.add(wmcaVarCard("CMn -- Code Evolution", "How many times this class has been modified in the repository history (via JGit mining). Frequently-changed classes accumulate debt faster."));
        p.add(Box.createVerticalStrut(3));
        p.add(wmcaVarCard("CLn -- Criticality Level", "Aggregated severity of the detected smell as reported by the detection experts (MoE ensemble). Critical structural issues get amplified; minor stylistic concerns are dampened."));
        p.add(Box.createVerticalStrut(3));
        p.add(wmcaVarCard("CS -- Confidence Score", "How certain the Mixture-of-Experts detection model is that a genuine smell exists. Low confidence = verify manually before refactoring."));
        p.add(Box.createVerticalStrut(3));
        p.add(wmcaVarCard("SRn -- Security Risk", "Violations of information-hiding principles measured by COA (Class Object Access) and CIDA (Class Interface Design Assessment)."));
        p.add(Box.createVerticalStrut(3));
        p.add(wmcaVarCard("Dn -- Structural Improvement (ROI)", "Projected metric improvements after refactoring (delta LOC, delta CC, delta CBO, delta LCOM), calculated during the virtual-refactoring simulation phase."));
        p.add(Box.createVerticalStrut(3));
        // The default weights quoted here are part of the string and are not read from settings,
        // so this text must be edited if those defaults change.
        p.add(wmcaVarCard("a, b, w1, w2 -- Tunable Weights", "a balances structural centrality vs runtime impact.  b balances structural vs evolutionary risk.  w1 weights the security-risk component.  w2 weights the refactoring-ROI component.  Default values: a=0.55, b=0.65, w1=0.15, w2=0.10.  To change: open the Settings tab in this panel, or go to File -> Settings -> FENDETEC."));
        p.add(Box.createVerticalStrut(16));
        p.add(heading2("Priority Tiers"));
        p.add(Box.createVerticalStrut(4));
        p.add(bodyText("Ptotal is mapped to a tier to give an at-a-glance urgency level:"));
        p.add(Box.createVerticalStrut(6));
        // Tier boundaries are display text only; no score is compared here. The ranges are written
        // half-open, so a score of exactly 0.50 reads as HIGH and exactly 0.75 as CRITICAL.
        p.add(tierInfoRow("CRITICAL", "Ptotal >= 0.75", RED, "Immediate attention -- high structural impact, likely causing bugs or slowing your team."));
        p.add(Box.createVerticalStrut(3));
        p.add(tierInfoRow("HIGH", "0.50 <= Ptotal < 0.75", ORANGE, "Address soon -- significant maintainability impact that compounds over time."));
        p.add(Box.createVerticalStrut(3));
        p.add(tierInfoRow("MEDIUM", "0.25 <= Ptotal < 0.50", YELLOW, "Worth planning -- moderate impact that accumulates if left unaddressed."));
        p.add(Box.createVerticalStrut(3));
        p.add(tierInfoRow("LOW", "Ptotal < 0.25", GREEN, "Low urgency -- batch with other low-priority work."));
        p.add(Box.createVerticalStrut(16));
        p.add(heading2("DCAS -- Dependency-aware Candidate Assessment & Sequencing"));
        p.add(Box.createVerticalStrut(4));
        p.add(bodyText("DCAS computes a recommended fix order (the sequence numbers #1, #2, ... on each card). It uses a two-tier process:"));
        p.add(Box.createVerticalStrut(6));
        p.add(dcasStep("1", "Priority sort", "All candidates are ranked by WMCA Ptotal score in descending order -- the highest-impact candidate first."));
        p.add(Box.createVerticalStrut(3));
        p.add(dcasStep("2", "Topological adjustment", "The ranked list is re-ordered so that provider classes (those depended upon) are placed before consumer classes. This minimises ripple effects caused by refactoring a class before its dependencies are stable. Cycles in the dependency graph are broken by demoting the lowest-priority node."));
        p.add(Box.createVerticalStrut(8));
        p.add(note("CAUTION: DCAS does not guarantee zero build breakage. Always run your full test suite after each refactoring step.  (Maini, Kaur & Kaur, 2024)"));
        p.add(Box.createVerticalStrut(16));
        p.add(heading2("Build Risk Levels"));
        p.add(Box.createVerticalStrut(4));
        p.add(bodyText("Build Risk estimates how many other classes may be affected when you refactor a candidate, based on the number of classes that directly depend on it:"));
        p.add(Box.createVerticalStrut(6));
        // Dependent-count thresholds are also plain text, and the four rows must stay consistent
        // with one another: 5 dependents is MEDIUM, 6 is HIGH.
        p.add(riskRow("SAFE", "0 dependents", GREEN, "Refactoring cannot cause ripple effects on other classes."));
        p.add(Box.createVerticalStrut(3));
        p.add(riskRow("LOW", "1 - 2 dependents", YELLOW, "Few classes may be affected -- typically manageable."));
        p.add(Box.createVerticalStrut(3));
        p.add(riskRow("MEDIUM", "3 - 5 dependents", ORANGE, "Multiple classes affected -- ensure test coverage before applying."));
        p.add(Box.createVerticalStrut(3));
        p.add(riskRow("HIGH", "more than 5 dependents", RED, "Many dependents -- coordinate with your team before refactoring."));
        p.add(Box.createVerticalStrut(24));
        return p;
    }

    /**
     * The height is capped at the preferred height plus 2 pixels, so BoxLayout can widen the title
     * to the full column but never make it taller than that.
     */
    private static JLabel heading1(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("JetBrains Mono", Font.BOLD, 15));
        l.setForeground(PURPLE);
        l.setAlignmentX(LEFT_ALIGNMENT);
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, l.getPreferredSize().height + 2));
        return l;
    }

    /**
     * The MatteBorder draws a 1-pixel rule in BORDER colour under the text. Capping the height at
     * the preferred height plus 4 keeps that rule directly beneath the heading.
     */
    private static JLabel heading2(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("JetBrains Mono", Font.BOLD, 12));
        l.setForeground(CYAN);
        l.setBorder(new MatteBorder(0, 0, 1, 0, BORDER));
        l.setAlignmentX(LEFT_ALIGNMENT);
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, l.getPreferredSize().height + 4));
        return l;
    }

    /**
     * Lines wrap because of the html prefix: Swing renders the text as HTML and breaks lines to
     * the width the layout gives it, which plain labels do not do. The inline span sets the family
     * and size of the rendered text over setFont, while the foreground colour still applies
     * because the span sets none. The text is inserted raw, so any '<' or '&' in it is read as
     * markup.
     */
    private static JLabel bodyText(String text) {
        JLabel l = new JLabel("<html><span style='font-family:monospace; font-size:10px;'>" + text + "</span></html>");
        l.setForeground(TEXT_MUTE);
        l.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        l.setAlignmentX(LEFT_ALIGNMENT);
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return l;
    }

    /**
     * Puts displayName in a fixed 160-pixel left column and, to its right, the description above
     * the refactoring strategy. The fixed column keeps descriptions aligned from card to card;
     * JLabel cuts a name wider than 160 pixels short with an ellipsis.
     */
    private static JPanel smellCard(SmellType s) {
        JPanel p = new JPanel(new BorderLayout(8, 0));
        p.setBackground(SURFACE);
        p.setBorder(new CompoundBorder(
                new LineBorder(BORDER, 1, true),
                JBUI.Borders.empty(6, 10)));
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel name = new JLabel(s.displayName);
        name.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        name.setForeground(ORANGE);
        name.setPreferredSize(new Dimension(160, 14));

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);

        // This label is HTML, so the description wraps inside the centre area, while the
        // plain-text strategy row below it does not wrap.
        JLabel desc = new JLabel("<html><span style='color:#8B949E;'>" + s.description + "</span></html>");
        desc.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));

        // FlowLayout with zero gaps places the prefix and strategy side by side; the two trailing
        // spaces in the prefix are the only gap between them.
        JPanel stratRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        stratRow.setOpaque(false);
        JLabel stratLbl = new JLabel("Refactoring:  ");
        stratLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        stratLbl.setForeground(TEXT_DIM);
        JLabel strat = new JLabel(s.refactoringStrategy);
        strat.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        strat.setForeground(GREEN);
        stratRow.add(stratLbl);
        stratRow.add(strat);

        body.add(desc);
        body.add(stratRow);

        p.add(name, BorderLayout.WEST);
        p.add(body, BorderLayout.CENTER);
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    /**
     * Has the same structure as a smell card but a wider 200-pixel name column, and the
     * explanation sits directly in the centre area.
     */
    private static JPanel wmcaVarCard(String varName, String explanation) {
        JPanel p = new JPanel(new BorderLayout(8, 0));
        p.setBackground(SURFACE);
        p.setBorder(new CompoundBorder(
                new LineBorder(BORDER, 1, true),
                JBUI.Borders.empty(5, 10)));
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel var = new JLabel(varName);
        var.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        var.setForeground(BLUE);
        var.setPreferredSize(new Dimension(200, 14));

        JLabel expl = new JLabel("<html><span style='color:#8B949E; font-family:monospace; font-size:10px;'>" + explanation + "</span></html>");
        expl.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));

        p.add(var, BorderLayout.WEST);
        p.add(expl, BorderLayout.CENTER);
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    /**
     * The two leading spaces and the empty border add inset. setOpaque(true) is needed for the
     * SURFACE background to be painted, because labels are transparent by default, and the height
     * cap stops the box from stretching vertically.
     */
    private static JLabel formula(String text) {
        JLabel l = new JLabel("  " + text);
        l.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        l.setForeground(PURPLE);
        l.setBackground(SURFACE);
        l.setOpaque(true);
        l.setBorder(new CompoundBorder(
                new LineBorder(BORDER, 1, true),
                JBUI.Borders.empty(6, 10)));
        l.setAlignmentX(LEFT_ALIGNMENT);
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, l.getPreferredSize().height + 4));
        return l;
    }

    /**
     * Lays out three columns: the tier name at 68 pixels, the range at 170, then the description.
     * The outline uses a darker shade of the tier colour, so each row is framed in its own hue.
     * The description is a plain label, so in a narrow panel it is truncated rather than wrapped.
     */
    private static JPanel tierInfoRow(String tier, String range, Color color, String desc) {
        JPanel p = new JPanel(new BorderLayout(10, 0));
        p.setBackground(SURFACE);
        p.setBorder(new CompoundBorder(
                new LineBorder(color.darker(), 1, true),
                JBUI.Borders.empty(4, 10)));
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel tierLbl = new JLabel(tier);
        tierLbl.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        tierLbl.setForeground(color);
        tierLbl.setPreferredSize(new Dimension(68, 14));

        JLabel rangeLbl = new JLabel(range);
        rangeLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        rangeLbl.setForeground(TEXT_DIM);
        rangeLbl.setPreferredSize(new Dimension(170, 14));

        JLabel descLbl = new JLabel(desc);
        descLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        descLbl.setForeground(TEXT_MUTE);

        p.add(tierLbl, BorderLayout.WEST);
        // A BorderLayout has only one WEST slot, so the range needs this nested panel to sit to
        // the left of the description.
        JPanel mid = new JPanel(new BorderLayout());
        mid.setOpaque(false);
        mid.add(rangeLbl, BorderLayout.WEST);
        mid.add(descLbl, BorderLayout.CENTER);
        p.add(mid, BorderLayout.CENTER);
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    /**
     * The step number, padded with two spaces on each side, fills a 28 by 18 box on the left, and
     * a bold title sits above a wrapping HTML body on the right.
     */
    private static JPanel dcasStep(String num, String title, String body) {
        JPanel p = new JPanel(new BorderLayout(10, 0));
        p.setBackground(SURFACE);
        p.setBorder(new CompoundBorder(
                new LineBorder(BORDER, 1, true),
                JBUI.Borders.empty(5, 10)));
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel numLbl = new JLabel("  " + num + "  ");
        numLbl.setFont(new Font("JetBrains Mono", Font.BOLD, 12));
        numLbl.setForeground(BLUE);
        numLbl.setPreferredSize(new Dimension(28, 18));

        JPanel right = new JPanel();
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
        right.setOpaque(false);
        JLabel titleLbl = new JLabel(title);
        titleLbl.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        titleLbl.setForeground(TEXT);
        // This span sets colour and family but no size, so the 9-point font set on the label
        // decides the text size.
        JLabel bodyLbl = new JLabel("<html><span style='color:#8B949E; font-family:monospace;'>" + body + "</span></html>");
        bodyLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        right.add(titleLbl);
        right.add(bodyLbl);

        p.add(numLbl, BorderLayout.WEST);
        p.add(right, BorderLayout.CENTER);
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    /**
     * Shows orange italic text with a darker-orange outline on an opaque SURFACE background; HTML
     * lets the caution wrap.
     */
    private static JLabel note(String text) {
        JLabel l = new JLabel("<html><i>" + text + "</i></html>");
        l.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        l.setForeground(ORANGE);
        l.setBorder(new CompoundBorder(
                new LineBorder(ORANGE.darker(), 1, true),
                JBUI.Borders.empty(4, 8)));
        l.setBackground(SURFACE);
        l.setOpaque(true);
        l.setAlignmentX(LEFT_ALIGNMENT);
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return l;
    }

    /**
     * Uses the same three-column layout as tierInfoRow with narrower columns of 60 and 150 pixels,
     * but the outline is the neutral BORDER colour, so only the risk name carries the level's
     * colour.
     */
    private static JPanel riskRow(String risk, String threshold, Color color, String desc) {
        JPanel p = new JPanel(new BorderLayout(10, 0));
        p.setBackground(SURFACE);
        p.setBorder(new CompoundBorder(
                new LineBorder(BORDER, 1, true),
                JBUI.Borders.empty(4, 10)));
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel riskLbl = new JLabel(risk);
        riskLbl.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        riskLbl.setForeground(color);
        riskLbl.setPreferredSize(new Dimension(60, 14));

        JLabel thLbl = new JLabel(threshold);
        thLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        thLbl.setForeground(TEXT_DIM);
        thLbl.setPreferredSize(new Dimension(150, 14));

        JLabel descLbl = new JLabel(desc);
        descLbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        descLbl.setForeground(TEXT_MUTE);

        p.add(riskLbl, BorderLayout.WEST);
        JPanel mid = new JPanel(new BorderLayout());
        mid.setOpaque(false);
        mid.add(thLbl, BorderLayout.WEST);
        mid.add(descLbl, BorderLayout.CENTER);
        p.add(mid, BorderLayout.CENTER);
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }
}
