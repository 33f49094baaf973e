/*
 * Per-project settings page that lets one project replace the global WMCA weights and confidence
 * threshold. createComponent fetches the FendeTecProjectSettings service, builds the slider rows
 * and loads stored values through reset. isModified, apply and reset then convert between slider
 * positions 0–100 and stored fractions by a factor of 100. Until createComponent has run, service
 * is null and those three methods return without doing anything. The sliders are enabled only
 * while the override checkbox is ticked.
 */
package com.fendetec.ui;

import com.fendetec.services.FendeTecProjectSettings;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.Nullable;

public final class FendeTecProjectSettingsConfigurable implements Configurable {

    private final Project    project;
    /**
     * Not final because it is assigned in createComponent rather than the constructor; it is null
     * before then.
     */
    private FendeTecProjectSettings service;

    private final JCheckBox overrideCheck = new JCheckBox("Override global WMCA weights for this project");
    /**
     * The constructor defaults (55, 65, 15, 10, 40) only show until reset copies in the stored
     * state.
     */
    private final JSlider   alphaSlider   = new JSlider(0, 100, 55);
    private final JSlider   betaSlider    = new JSlider(0, 100, 65);
    private final JSlider   w1Slider      = new JSlider(0, 100, 15);
    private final JSlider   w2Slider      = new JSlider(0, 100, 10);
    private final JSlider   csThreshold   = new JSlider(0, 100, 40);

    public FendeTecProjectSettingsConfigurable(Project project) {
        this.project = project;
    }

    @Override
    public String getDisplayName() { return "Project Settings"; }

    @Nullable
    @Override
    public JComponent createComponent() {
        service = FendeTecProjectSettings.getInstance(project);

        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBorder(JBUI.Borders.empty(8));

        JPanel overridePanel = new JPanel();
        overridePanel.setLayout(new BoxLayout(overridePanel, BoxLayout.Y_AXIS));
        overridePanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                "Per-project WMCA Override",
                TitledBorder.LEFT, TitledBorder.TOP,
                new Font("JetBrains Mono", Font.BOLD, 11)
        ));

        JLabel note = new JLabel(
                "  When enabled, these weights replace the global defaults for this project only.");
        note.setFont(new Font("JetBrains Mono", Font.ITALIC, 9));
        note.setForeground(new Color(0x6C7086));
        overridePanel.add(note);
        overridePanel.add(overrideCheck);
        overridePanel.add(Box.createVerticalStrut(6));

        overridePanel.add(sliderRow("α  (expert vs hotspot balance):", alphaSlider, ""));
        overridePanel.add(sliderRow("β  (structural vs evolutionary):", betaSlider, ""));
        overridePanel.add(sliderRow("w1 (smell severity weight):", w1Slider, ""));
        overridePanel.add(sliderRow("w2 (metric delta ROI weight):", w2Slider, ""));
        overridePanel.add(sliderRow("Confidence threshold (CS min):", csThreshold, "%"));

        // Toggling the box enables or disables the sliders at once and keeps their current values.
        overrideCheck.addActionListener(e -> updateEnabled());

        root.add(overridePanel);
        root.add(Box.createVerticalGlue());

        // reset runs only after service is set and every row exists. That way the sliders show the
        // stored state, and their value labels refresh through the change listeners added in
        // sliderRow.
        reset();

        return new JScrollPane(root);
    }

    /**
     * Disabling only greys out the sliders; apply still writes their values even when the override
     * is off.
     */
    private void updateEnabled() {
        boolean on = overrideCheck.isSelected();
        alphaSlider.setEnabled(on);
        betaSlider.setEnabled(on);
        w1Slider.setEnabled(on);
        w2Slider.setEnabled(on);
        csThreshold.setEnabled(on);
    }

    @Override
    public boolean isModified() {
        if (service == null) return false;
        FendeTecProjectSettings.State s = service.getSettings();
        // Stored fractions are rounded to the nearest slider step before comparing. So a stored
        // 0.554 counts as 55 and matches a slider at 55 instead of reporting a change.
        return overrideCheck.isSelected()         != s.overrideEnabled
            || alphaSlider.getValue()            != (int) Math.round(s.wmcaAlpha * 100)
            || betaSlider.getValue()             != (int) Math.round(s.wmcaBeta  * 100)
            || w1Slider.getValue()              != (int) Math.round(s.wmcaW1    * 100)
            || w2Slider.getValue()              != (int) Math.round(s.wmcaW2    * 100)
            || csThreshold.getValue()           != (int) Math.round(s.confidenceThreshold * 100);
    }

    @Override
    public void apply() {
        if (service == null) return;
        FendeTecProjectSettings.State s = service.getSettings();
        // Writes straight into the State object returned by getSettings. A slider at 55 becomes
        // 0.55, so stored values have two decimals and lie between 0.0 and 1.0.
        s.overrideEnabled       = overrideCheck.isSelected();
        s.wmcaAlpha             = alphaSlider.getValue()  / 100.0;
        s.wmcaBeta              = betaSlider.getValue()   / 100.0;
        s.wmcaW1                = w1Slider.getValue()    / 100.0;
        s.wmcaW2                = w2Slider.getValue()    / 100.0;
        s.confidenceThreshold   = csThreshold.getValue() / 100.0;
    }

    @Override
    public void reset() {
        if (service == null) return;
        FendeTecProjectSettings.State s = service.getSettings();
        overrideCheck.setSelected(s.overrideEnabled);
        // Rounding before the cast matters: 0.29 × 100 is 28.999999999999996 in floating point.
        // Math.round gives 29, where a plain cast would give 28.
        alphaSlider.setValue  ((int) Math.round(s.wmcaAlpha * 100));
        betaSlider.setValue   ((int) Math.round(s.wmcaBeta  * 100));
        w1Slider.setValue     ((int) Math.round(s.wmcaW1    * 100));
        w2Slider.setValue     ((int) Math.round(s.wmcaW2    * 100));
        csThreshold.setValue  ((int) Math.round(s.confidenceThreshold * 100));
        // Called last so the sliders' enabled state follows the checkbox value just loaded.
        updateEnabled();
    }

    /**
     * Attaches a change listener that shows the slider value plus the suffix in a side label; for
     * example, 40 with "%" shows "40%". Each call adds another listener to the given slider.
     * Padding the caption to 40 characters in the monospaced font lines up the sliders in one
     * column.
     */
    private static JPanel sliderRow(String label, JSlider slider, String suffix) {
        JLabel valueLabel = new JLabel(slider.getValue() + suffix);
        valueLabel.setFont(new Font("JetBrains Mono", Font.PLAIN, 10));
        valueLabel.setPreferredSize(new Dimension(36, 16));
        slider.addChangeListener(e -> valueLabel.setText(slider.getValue() + suffix));

        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.setOpaque(false);
        JLabel lbl = new JLabel(String.format("%-40s", label));
        lbl.setFont(new Font("JetBrains Mono", Font.PLAIN, 11));
        slider.setPreferredSize(new Dimension(180, 24));
        p.add(lbl); p.add(slider); p.add(valueLabel);
        return p;
    }
}
