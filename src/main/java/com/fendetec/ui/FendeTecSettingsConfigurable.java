/*
 * Application-wide settings page for the FendeTecAppSettings service. It covers the WMCA weights,
 * inference backend, model folder and endpoint, API key, git history window, confidence threshold
 * and the number of candidates listed. createComponent stacks three titled panels and loads the
 * stored state through reset. isModified, apply and reset each walk the same set of controls, so a
 * new control must be handled in all three. Sliders map 0–100 to stored fractions by a factor of
 * 100, spinners hold Integer values, and the API key goes through the settings object instead of
 * the State fields.
 */
package com.fendetec.ui;

import com.fendetec.services.FendeTecAppSettings;
import com.intellij.openapi.options.Configurable;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.Nullable;

public final class FendeTecSettingsConfigurable implements Configurable {

    /**
     * Fetched once in the constructor, so every later call reads and writes the same service
     * instance.
     */
    private final FendeTecAppSettings settings;

    /**
     * These slider defaults only show until reset loads the stored values.
     */
    private final JSlider  alphaSlider   = new JSlider(0, 100, 55);
    private final JSlider  betaSlider    = new JSlider(0, 100, 65);
    private final JSlider  w1Slider      = new JSlider(0, 100, 15);
    private final JSlider  w2Slider      = new JSlider(0, 100, 10);
    /**
     * Starts at 10, ranges from 3 to 50 and steps by 1; the value is an Integer, which apply
     * relies on when it casts.
     */
    private final JSpinner maxCandSpinner = new JSpinner(new SpinnerNumberModel(10, 3, 50, 1));

    // Inference backend and analysis window
    private final JComboBox<FendeTecAppSettings.InferenceMode> modeBox =
            new JComboBox<>(FendeTecAppSettings.InferenceMode.values());
    private final JTextField     modelDirField  = new JTextField(30);
    private final JTextField     endpointField  = new JTextField(30);
    private final JPasswordField apiKeyField    = new JPasswordField(30);
    /**
     * Starts at 180 days, ranges from 1 to 3650 and steps by 1; like the other spinner, it holds
     * an Integer.
     */
    private final JSpinner       windowSpinner  = new JSpinner(new SpinnerNumberModel(180, 1, 3650, 1));
    private final JSlider        csThreshold    = new JSlider(0, 100, 40);

    public FendeTecSettingsConfigurable() {
        this.settings = FendeTecAppSettings.getInstance();
    }

    @Override
    public String getDisplayName() { return "FENDETEC"; }

    @Nullable
    @Override
    public JComponent createComponent() {
        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBorder(JBUI.Borders.empty(8));

        root.add(buildInferencePanel());
        root.add(Box.createVerticalStrut(8));
        root.add(buildWMCAPanel());
        root.add(Box.createVerticalStrut(8));
        root.add(buildDisplayPanel());
        root.add(Box.createVerticalGlue());

        // reset runs only after all three panels exist, so every control is filled from the stored
        // state before the page is shown.
        reset();
        return root;
    }

    private JPanel buildWMCAPanel() {
        JPanel p = titledPanel("WMCA Weight Tuning");

        // Display text only; nothing on this page evaluates the formula, it just stores the
        // weights the formula names.
        JLabel formula = new JLabel(
                "Ptotal = [β(αEn+(1−α)Hn)+(1−β)CMn] × CLn × CS  +  w1×SRn  +  w2×Δn");
        formula.setFont(new Font("JetBrains Mono", Font.ITALIC, 10));
        formula.setForeground(new Color(0x6C7086));
        p.add(formula);
        p.add(Box.createVerticalStrut(6));

        p.add(sliderRow("α  (expert vs hotspot balance):", alphaSlider, "",
            "<html><b>alpha (α)</b><br/>" +
            "Balances structural importance (En) against runtime hotspot score (Hn).<br/>" +
            "Higher = more weight on dependency centrality.</html>"));
        p.add(sliderRow("β  (structural vs evolutionary):", betaSlider, "",
            "<html><b>beta (β)</b><br/>" +
            "Balances the structural+hotspot score against code evolution (CMn).<br/>" +
            "Higher = structural analysis dominates over git churn.</html>"));
        p.add(sliderRow("w1 (security risk weight):", w1Slider, "",
            "<html><b>w1</b><br/>" +
            "Weight for the security risk component (SRn).<br/>" +
            "Measures information-hiding violations via COA and CIDA metrics.</html>"));
        p.add(sliderRow("w2 (refactoring ROI weight):", w2Slider, "",
            "<html><b>w2</b><br/>" +
            "Weight for the structural improvement component (Δn).<br/>" +
            "Projected metric gains after virtual refactoring simulation.</html>"));

        return p;
    }

    private JPanel buildInferencePanel() {
        JPanel p = titledPanel("Inference and History");
        // Through row, each tooltip sits on the caption label, so hovering the field itself shows
        // none.
        p.add(row("Inference mode:", modeBox,
                "LOCAL_ONNX runs the bundled (or given) ONNX models; HTTP_ENDPOINT posts to the MoE endpoint."));
        p.add(row("Model directory:", modelDirField,
                "Folder holding the three .onnx files; blank uses the bundled models."));
        p.add(row("MoE endpoint URL:", endpointField, "POST endpoint used in HTTP_ENDPOINT mode."));
        p.add(row("API key:", apiKeyField, "Sent as X-Api-Key when set."));
        p.add(row("Git history window (days):", windowSpinner,
                "Only commits within this many days count toward churn, volatility and bug fixes."));
        // The "%" suffix is only shown in the label: a slider at 40 is stored as 0.40.
        p.add(sliderRow("Confidence threshold (CS min):", csThreshold, "%",
                "Model scores below this value are not used."));
        return p;
    }

    private JPanel buildDisplayPanel() {
        JPanel p = titledPanel("Display");
        p.add(row("Max candidates shown:", maxCandSpinner,
                "Maximum number of refactoring candidates to show in the candidate list."));
        return p;
    }

    @Override
    public boolean isModified() {
        FendeTecAppSettings.State s = settings.getSettings();
        // Sliders compare after rounding the stored fraction, spinners compare by equals against
        // the stored numbers, and the mode compares by enum identity. The password field's
        // characters are turned into a String to compare with getApiKey. Text fields compare
        // untrimmed.
        return alphaSlider.getValue()   != (int) Math.round(s.wmcaAlpha * 100)
            || betaSlider.getValue()    != (int) Math.round(s.wmcaBeta  * 100)
            || w1Slider.getValue()      != (int) Math.round(s.wmcaW1    * 100)
            || w2Slider.getValue()      != (int) Math.round(s.wmcaW2    * 100)
            || !maxCandSpinner.getValue().equals(s.maxCandidatesShown)
            || modeBox.getSelectedItem() != s.getInferenceMode()
            || !modelDirField.getText().equals(s.modelDirPath)
            || !endpointField.getText().equals(s.moeEndpointUrl)
            || !new String(apiKeyField.getPassword()).equals(settings.getApiKey())
            || !windowSpinner.getValue().equals(s.analysisWindowDays)
            || csThreshold.getValue()   != (int) Math.round(s.confidenceThreshold * 100);
    }

    @Override
    public void apply() {
        FendeTecAppSettings.State s = settings.getSettings();
        s.wmcaAlpha        = alphaSlider.getValue()  / 100.0;
        s.wmcaBeta         = betaSlider.getValue()   / 100.0;
        s.wmcaW1           = w1Slider.getValue()    / 100.0;
        s.wmcaW2           = w2Slider.getValue()    / 100.0;
        // The spinner models hold Integer values, which these casts match.
        s.maxCandidatesShown = (Integer) maxCandSpinner.getValue();
        // Stores the enum constant's name as a string; reset turns it back through
        // s.getInferenceMode.
        s.inferenceMode      = ((FendeTecAppSettings.InferenceMode) modeBox.getSelectedItem()).name();
        // Leading and trailing spaces are trimmed before storing, for both the folder and the
        // endpoint.
        s.modelDirPath       = modelDirField.getText().trim();
        s.moeEndpointUrl     = endpointField.getText().trim();
        // The key goes through setApiKey instead of a State field; the char array from getPassword
        // is turned into a String first.
        settings.setApiKey(new String(apiKeyField.getPassword()));
        s.analysisWindowDays = (Integer) windowSpinner.getValue();
        s.confidenceThreshold = csThreshold.getValue() / 100.0;
    }

    @Override
    public void reset() {
        FendeTecAppSettings.State s = settings.getSettings();
        alphaSlider.setValue  ((int) Math.round(s.wmcaAlpha * 100));
        betaSlider.setValue   ((int) Math.round(s.wmcaBeta  * 100));
        w1Slider.setValue     ((int) Math.round(s.wmcaW1    * 100));
        w2Slider.setValue     ((int) Math.round(s.wmcaW2    * 100));
        maxCandSpinner.setValue(s.maxCandidatesShown);
        // The mode is selected through getInferenceMode, so the combo box gets an enum constant
        // rather than the stored name.
        modeBox.setSelectedItem(s.getInferenceMode());
        modelDirField.setText(s.modelDirPath);
        endpointField.setText(s.moeEndpointUrl);
        apiKeyField.setText(settings.getApiKey());
        windowSpinner.setValue(s.analysisWindowDays);
        csThreshold.setValue((int) Math.round(s.confidenceThreshold * 100));
    }

    /**
     * Shared by all three sections: a vertical BoxLayout inside an etched border with a bold title
     * at the top left.
     */
    private static JPanel titledPanel(String title) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                title,
                TitledBorder.LEFT, TitledBorder.TOP,
                new Font("JetBrains Mono", Font.BOLD, 11)
        ));
        return p;
    }

    /**
     * Pads the caption to 28 characters so fields line up in the monospaced font. A null or empty
     * tooltip leaves the caption without one.
     */
    private static JPanel row(String label, JComponent field, String tooltip) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.setOpaque(false);
        JLabel l = new JLabel(String.format("%-28s", label));
        l.setFont(new Font("JetBrains Mono", Font.PLAIN, 11));
        if (tooltip != null && !tooltip.isEmpty()) l.setToolTipText(tooltip);
        p.add(l); p.add(field);
        return p;
    }

    /**
     * Adds a listener that mirrors the slider value plus the suffix in a side label, so 40 with
     * "%" shows "40%". The caption is padded to 40 characters, and a null or empty tooltip is
     * skipped.
     */
    private static JPanel sliderRow(String label, JSlider slider, String suffix, String tooltip) {
        JLabel valueLabel = new JLabel(slider.getValue() + suffix);
        valueLabel.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        valueLabel.setPreferredSize(new Dimension(36, 16));
        slider.addChangeListener(e -> valueLabel.setText(slider.getValue() + suffix));

        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.setOpaque(false);
        JLabel lbl = new JLabel(String.format("%-40s", label));
        lbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 11));
        if (tooltip != null && !tooltip.isEmpty()) lbl.setToolTipText(tooltip);
        slider.setPreferredSize(new Dimension(180, 24));
        p.add(lbl); p.add(slider); p.add(valueLabel);
        return p;
    }
}
