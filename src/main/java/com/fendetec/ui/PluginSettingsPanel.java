/*
 * Builds a Swing panel for editing the WMCA weights and the candidate cap held in
 * FendeTecAppSettings. Four sliders run from 0 to 100 and stand for the fractions 0.0 to 1.0, and
 * each slider has a value label that a change listener keeps in step. A spinner limits the
 * candidate count to 3 to 50. The constructor creates the controls, wires the labels, lays out the
 * content and the button bar, and calls load() last, so stored values replace the slider defaults
 * and any change refreshes the labels. Apply calls save() and Reset calls load(), and both report
 * through a feedback label that a one-shot timer clears.
 */
package com.fendetec.ui;

import com.fendetec.services.FendeTecAppSettings;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

/**
 *
 * Settings panel with the core parameters for tuning the WMCA formula.
 * Changes take effect on the next analysis run.
 * Additional settings (MoE endpoint, git history window, etc.) are available in
 * the settings page at File > Settings > Tools > FENDETEC.
 *
 */
public final class PluginSettingsPanel extends JPanel {

    // Palette
    private static final Color BG = new Color(0x0D1117);
    private static final Color SURFACE = new Color(0x161B22);
    private static final Color SURFACE2 = new Color(0x21262D);
    private static final Color BORDER_C = new Color(0x30363D);
    private static final Color TEXT = new Color(0xE6EDF3);
    private static final Color TEXT_MUTE = new Color(0x8B949E);
    private static final Color TEXT_DIM = new Color(0x6E7681);
    private static final Color PURPLE = new Color(0xBC8CFF);
    private static final Color BLUE = new Color(0x58A6FF);
    private static final Color CYAN = new Color(0x39C5CF);
    private static final Color GREEN = new Color(0x4AC26B);

    // ── WMCA sliders (0-100 → 0.0-1.0) --------------------------
    private final JSlider alphaSlider = styledSlider(0, 100, 55);  // a
    /**
     * The label starts from the slider's own initial position, so it shows the right number before
     * any change event fires.
     */
    private final JLabel  alphaValLbl = valueLabel(String.valueOf(alphaSlider.getValue()));
    private final JSlider betaSlider = styledSlider(0, 100, 65);  // b
    private final JLabel  betaValLbl  = valueLabel(String.valueOf(betaSlider.getValue()));
    private final JSlider w1Slider = styledSlider(0, 100, 15);  // w1
    private final JLabel  w1ValLbl = valueLabel(String.valueOf(w1Slider.getValue()));
    private final JSlider w2Slider = styledSlider(0, 100, 10);  // w2
    private final JLabel  w2ValLbl = valueLabel(String.valueOf(w2Slider.getValue()));

    // ── Display --------------------------------------------------
    private final JSpinner maxCandSpinner = styledSpinner(10, 3, 50, 1);

    // ── Feedback -------------------------------------------------
    private final JLabel feedbackLbl = new JLabel("");
    /** Clears the feedback message; restarted by each new message. */
    private final Timer feedbackTimer = new Timer(3000, e -> feedbackLbl.setText(""));

    /**
     * The content goes in NORTH and the button bar in SOUTH, and CENTER stays empty, so extra
     * height opens a gap between them and the bar stays at the bottom.
     */
    public PluginSettingsPanel() {
        super(new BorderLayout());
        setBackground(BG);

        // Wire slider live labels
        wireSlider(alphaSlider, alphaValLbl, "");
        // The listeners must be attached before load() runs at the end of the constructor;
        // otherwise the loaded positions would move the sliders and leave the labels showing the
        // defaults. The empty suffix makes each label show the raw 0 to 100 position, not the
        // fraction.
        wireSlider(betaSlider,  betaValLbl, "");
        wireSlider(w1Slider, w1ValLbl, "");
        wireSlider(w2Slider, w2ValLbl, "");

        // Main content
        JPanel content = new JPanel();
        // BoxLayout stacks the children vertically; each child sets LEFT_ALIGNMENT so they share
        // one left edge instead of being centred against each other.
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(BG);
        content.setBorder(JBUI.Borders.empty(16, 16, 16, 16));

        // WMCA weights section
        content.add(heading("WMCA Weight Tuning"));
        content.add(Box.createVerticalStrut(4));
        content.add(formulaLine());
        content.add(Box.createVerticalStrut(10));
        // The text passed as tooltip goes on the row's label only, so hovering over the slider
        // itself shows no tooltip.
        content.add(sliderRow("a  --  expert vs hotspot balance", alphaSlider, alphaValLbl,
                "<html><b>alpha (a)</b><br/>Balances structural importance (En) against runtime impact (Hn).<br/>Higher = more weight on dependency centrality.</html>"));
        content.add(Box.createVerticalStrut(6));
        content.add(sliderRow("b  --  structural vs evolutionary", betaSlider, betaValLbl,
                "<html><b>beta (b)</b><br/>Balances the structural+hotspot score against code evolution (CMn).<br/>Higher = structural analysis dominates over git churn.</html>"));
        content.add(Box.createVerticalStrut(6));
        content.add(sliderRow("w1  --  security risk weight", w1Slider, w1ValLbl,
                "<html><b>w1</b><br/>Weight for the security risk component (SRn).<br/>Measures information-hiding violations via COA and CIDA metrics.</html>"));
        content.add(Box.createVerticalStrut(6));
        content.add(sliderRow("w2  --  refactoring ROI weight", w2Slider, w2ValLbl,
                "<html><b>w2</b><br/>Weight for the structural improvement component (Dn).<br/>Projected metric gains after virtual refactoring simulation.</html>"));

        content.add(Box.createVerticalStrut(16));
        content.add(heading("Display"));
        content.add(Box.createVerticalStrut(8));
        content.add(spinnerRow("Max candidates shown:", maxCandSpinner,
                "Maximum number of refactoring candidates to show in the list."));

        content.add(Box.createVerticalStrut(24));

        // Footer note
        JLabel note = new JLabel(
                "<html><span style='color:#6E7681; font-size:9px;'>" +
                "Additional settings (MoE endpoint, git history window, confidence threshold) " +
                "are available under File &gt; Settings &gt; Tools &gt; FENDETEC." +
                "</span></html>");
        // The HTML span sets its own colour and size, and these override the label's font size for
        // the note text.
        note.setFont(new Font("JetBrains Mono", Font.PLAIN, 9));
        note.setAlignmentX(LEFT_ALIGNMENT);
        content.add(note);

        // BorderLayout gives NORTH its preferred height, so the stacked rows keep their natural
        // size and are not stretched.
        add(content, BorderLayout.NORTH);
        add(buildButtonBar(),  BorderLayout.SOUTH);

        // Load persisted state
        load();
    }

    /** Load current settings into controls via FendeTecAppSettings. */
    private void load() {
        // getSettings() returns the shared State object, and this method only reads it, so calling
        // load() discards any unsaved slider or spinner changes.
        FendeTecAppSettings.State s = FendeTecAppSettings.getInstance().getSettings();
        // Slider positions are stored fractions scaled by 100 and rounded, so 0.55 becomes 55 and
        // 0.29 stays 29. JSlider clamps to 0..100, so a stored value above 1.0 shows as 100.
        alphaSlider.setValue((int) Math.round(s.wmcaAlpha  * 100));
        betaSlider.setValue((int) Math.round(s.wmcaBeta   * 100));
        w1Slider.setValue((int) Math.round(s.wmcaW1  * 100));
        w2Slider.setValue((int) Math.round(s.wmcaW2     * 100));
        // The int is autoboxed to Integer, which matches the Integer values the spinner's model
        // was built with.
        maxCandSpinner.setValue(s.maxCandidatesShown);

    }

    /** Persist current control values back to FendeTecAppSettings. */
    private void save() {
        // The new values are written straight into the fields of the State returned by
        // getSettings(); this method makes no other commit or notify call.
        FendeTecAppSettings.State s = FendeTecAppSettings.getInstance().getSettings();
        // Dividing by 100.0 rather than 100 keeps the result a double, so position 55 becomes 0.55
        // instead of truncating to 0.
        s.wmcaAlpha = alphaSlider.getValue()  / 100.0;
        s.wmcaBeta = betaSlider.getValue()   / 100.0;
        s.wmcaW1  = w1Slider.getValue()  / 100.0;
        s.wmcaW2     = w2Slider.getValue()     / 100.0;
        // getValue() returns Object, and the cast unboxes the Integer the number model holds. This
        // holds because both the constructor and load() supply int values.
        s.maxCandidatesShown = (int) maxCandSpinner.getValue();

    }

    /**
     * The one-pixel top matte line separates the bar from the content above it, and the empty
     * border pads its inside.
     */
    private JPanel buildButtonBar() {
        JPanel bar = new JPanel(new BorderLayout(8, 0));
        bar.setBackground(SURFACE);
        bar.setBorder(new CompoundBorder(
                new MatteBorder(1, 0, 0, 0, BORDER_C),
                JBUI.Borders.empty(8, 16)));

        // Each showFeedback call replaces this green with its own colour, so this only sets the
        // colour the label has before any message.
        feedbackLbl.setFont(new Font("JetBrains Mono", Font.ITALIC, 10));
        feedbackLbl.setForeground(GREEN);

        JButton resetBtn = styledButton("Reset",          SURFACE2, TEXT_MUTE);
        resetBtn.setToolTipText("Revert controls to the last saved values");
        // Reset rereads the stored values rather than restoring built-in defaults, so after an
        // Apply it returns to what was applied.
        resetBtn.addActionListener(e -> {
            load();
            showFeedback("Reset to saved values.", TEXT_DIM);
        });

        JButton applyBtn = styledButton("Apply settings", BLUE, BG);
        applyBtn.setToolTipText("Save changes — takes effect on the next analysis run");
        // Saving only updates the stored State, and the analysis picks up the new values on its
        // next run, as the message says.
        applyBtn.addActionListener(e -> {
            save();
            showFeedback("Settings saved. Changes apply on the next analysis.", GREEN);
        });

        // FlowLayout.RIGHT keeps the feedback text just left of the buttons, and a longer message
        // pushes it further left instead of moving the buttons.
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btns.setOpaque(false);
        btns.add(feedbackLbl);
        btns.add(resetBtn);
        btns.add(applyBtn);

        bar.add(btns, BorderLayout.EAST);
        return bar;
    }



    /**
     * An unbounded maximum width with a height of preferred + 4 lets BoxLayout stretch the heading
     * across the row, so its bottom rule spans the full width without the label growing taller.
     */
    private JLabel heading(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("JetBrains Mono", Font.BOLD, 12));
        l.setForeground(CYAN);
        l.setBorder(new MatteBorder(0, 0, 1, 0, BORDER_C));
        l.setAlignmentX(LEFT_ALIGNMENT);
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, l.getPreferredSize().height + 4));
        return l;
    }

    /**
     * The formula is a fixed string that the slider values never update; its maximum height of 26
     * keeps BoxLayout from giving it spare vertical space.
     */
    private JPanel formulaLine() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.setOpaque(false);
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));

        JLabel lbl = new JLabel(
                "  Ptotal = [ b(a*En + (1-a)*Hn) + (1-b)*CMn ] x CLn x CS  +  w1*SRn  +  w2*Dn");
        lbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        lbl.setForeground(PURPLE);
        lbl.setBackground(SURFACE);
        lbl.setOpaque(true);
        lbl.setBorder(new CompoundBorder(
                new LineBorder(BORDER_C, 1, true),
                JBUI.Borders.empty(5, 10)));
        p.add(lbl);
        return p;
    }

    /**
     * The label's fixed preferred width of 280 px in WEST lines up all four sliders in one column,
     * whatever the label lengths. The 32 px maximum height stops the rows from stretching
     * vertically.
     */
    private JPanel sliderRow(String label, JSlider slider, JLabel valLbl, String tooltip) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));

        JLabel lbl = new JLabel(label);
        lbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        lbl.setForeground(TEXT_MUTE);
        lbl.setPreferredSize(new Dimension(280, 16));
        if (tooltip != null) lbl.setToolTipText(tooltip);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        right.setOpaque(false);
        right.add(slider);
        right.add(valLbl);

        row.add(lbl,   BorderLayout.WEST);
        row.add(right, BorderLayout.CENTER);
        return row;
    }

    /**
     * The same tooltip string serves both as the label's tooltip and as the visible italic hint
     * after the spinner.
     */
    private JPanel spinnerRow(String label, JSpinner spinner, String tooltip) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 2));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);

        JLabel lbl = new JLabel(label);
        lbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        lbl.setForeground(TEXT_MUTE);
        lbl.setPreferredSize(new Dimension(200, 16));
        if (tooltip != null) lbl.setToolTipText(tooltip);

        JLabel hint = new JLabel("  -- " + tooltip);
        hint.setFont(new Font("JetBrains Mono", Font.ITALIC, 9));
        hint.setForeground(TEXT_DIM);

        row.add(lbl);
        row.add(spinner);
        row.add(hint);
        return row;
    }

    /**
     * The listener fires on every change, including programmatic setValue calls from load(), not
     * only on user drags.
     */
    private void wireSlider(JSlider s, JLabel lbl, String suffix) {
        s.addChangeListener(e -> lbl.setText(s.getValue() + suffix));
    }

    /**
     * Callers pass the colour, so Reset shows dim text and Apply shows green in the same label.
     */
    private void showFeedback(String msg, Color color) {
        feedbackLbl.setText(msg);
        feedbackLbl.setForeground(color);
        // One-shot timer that clears the message after 3000 ms; a newer message restarts it. Swing
        // timers fire on the event dispatch thread, so touching the label from there is allowed.
        feedbackTimer.setRepeats(false);
        feedbackTimer.restart();
    }



    /**
     * A slider that cannot take focus cannot be moved with the keyboard arrows, so only mouse
     * input changes it.
     */
    private static JSlider styledSlider(int min, int max, int val) {
        JSlider s = new JSlider(min, max, val);
        s.setOpaque(false);
        s.setPreferredSize(new Dimension(180, 22));
        s.setFocusable(false);
        return s;
    }

    private static JLabel valueLabel(String initial) {
        JLabel l = new JLabel(initial);
        l.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        l.setForeground(BLUE);
        l.setPreferredSize(new Dimension(42, 16));
        return l;
    }

    private static JSpinner styledSpinner(int val, int min, int max, int step) {
        JSpinner s = new JSpinner(new SpinnerNumberModel(val, min, max, step));
        s.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        s.setPreferredSize(new Dimension(80, 24));
        return s;
    }

    /**
     * With the border not painted and opaque set to true, the given background fills the whole
     * button face.
     */
    private static JButton styledButton(String text, Color bg, Color fg) {
        JButton b = new JButton(text);
        b.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        b.setBackground(bg);
        b.setForeground(fg);
        b.setOpaque(true);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }
}
