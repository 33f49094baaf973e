/*
 * Builds a two-row header bar: a row of toggle chips, one for "All" plus one per smell type, and a
 * row with the sort box, the priority-map toggle and three check boxes. Apart from the selected
 * chip, the bar keeps no filter state; each user action goes straight to a callback field, which
 * the dashboard replaces through the setters. The dashboard sends data back through
 * updateSmellCounts, which rebuilds the chips, and through setQuadrantActive, which syncs the map
 * toggle.
 */
package com.fendetec.ui;

import com.fendetec.model.SmellType;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

/**
 * Smell chips ("All" plus one per smell, each with its count), the sort order, the priority-map
 * toggle, simple/expert mode and the Filters (unreviewed only, show dismissed). Each control
 * reports its change through the callback the dashboard set.
 */
class FilterSortBar extends JPanel {

    /**
     * Each callback starts as a no-op, so a control used before its setter is called does nothing
     * instead of throwing. The setters expect a non-null callback.
     */
    private Consumer<SmellType>               onFilterChanged     = s -> {};
    private Consumer<DashboardPanel.SortMode> onSortChanged       = m -> {};
    private Runnable                          onQuadrantToggled   = () -> {};
    private Consumer<Boolean>                 onModeChanged       = b -> {};
    private Consumer<Boolean>                 onUnreviewedChanged = b -> {};
    private Consumer<Boolean>                 onShowDismissedChanged = b -> {};

    private final JPanel chipRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
    private final JToggleButton quadrantBtn = new JToggleButton("Priority map");
    /** The smell whose chip is selected; null is "All". Kept when the chips are rebuilt. */
    private SmellType selectedSmell = null;

    FilterSortBar() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(new Color(0x0D1117));
        setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, new Color(0x30363D)),
                JBUI.Borders.empty(4, 8)));
        // The unbounded width lets the bar span its BoxLayout parent, and the 72-pixel cap stops
        // that parent from giving it extra height.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
        chipRow.setOpaque(false);

        JComboBox<DashboardPanel.SortMode> sortBox = new JComboBox<>(DashboardPanel.SortMode.values());
        sortBox.setFont(font(Font.PLAIN));
        sortBox.setRenderer((list, mode, index, selected, focus) -> {
            JLabel l = new JLabel(mode != null ? mode.label : "");
            l.setFont(font(Font.PLAIN));
            return l;
        });
        // This listener is added after the combo box has already selected its first mode, so
        // building the bar fires no sort callback; only later selection changes do.
        sortBox.addActionListener(e ->
                onSortChanged.accept((DashboardPanel.SortMode) sortBox.getSelectedItem()));

        quadrantBtn.setFont(font(Font.PLAIN));
        quadrantBtn.setToolTipText("Show or hide the priority / build-risk map");
        // The dashboard owns the map's visibility and hands it back through setQuadrantActive.
        quadrantBtn.addActionListener(e -> onQuadrantToggled.run());

        JCheckBox expert     = checkBox("Expert mode", "Show sequence numbers, trends, sprint selection and scoring details");
        JCheckBox unreviewed = checkBox("Unreviewed only", "Hide the candidates already reviewed");
        JCheckBox dismissed  = checkBox("Show dismissed", "Also list the candidates dismissed as Won't Fix");
        expert.addActionListener(e -> onModeChanged.accept(expert.isSelected()));
        unreviewed.addActionListener(e -> onUnreviewedChanged.accept(unreviewed.isSelected()));
        dismissed.addActionListener(e -> onShowDismissedChanged.accept(dismissed.isSelected()));

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        controls.setOpaque(false);
        controls.add(label("Sort:"));
        controls.add(sortBox);
        controls.add(quadrantBtn);
        controls.add(expert);
        controls.add(label("Filters:"));
        controls.add(unreviewed);
        controls.add(dismissed);

        add(chipRow);
        add(controls);
        // Builds the first chips with every count at 0, so before any result the row reads "All
        // (0)" and each smell "(0)". "All" starts selected because selectedSmell starts as null.
        updateSmellCounts(Map.of(), 0);
    }

    void setOnFilterChanged(Consumer<SmellType> c)                 { onFilterChanged = c; }
    void setOnSortChanged(Consumer<DashboardPanel.SortMode> c)     { onSortChanged = c; }
    void setOnQuadrantToggled(Runnable r)                          { onQuadrantToggled = r; }
    void setOnModeChanged(Consumer<Boolean> c)                     { onModeChanged = c; }
    void setOnUnreviewedChanged(Consumer<Boolean> c)               { onUnreviewedChanged = c; }
    void setOnShowDismissedChanged(Consumer<Boolean> c)            { onShowDismissedChanged = c; }

    /**
     * setSelected fires no action event, so syncing the toggle here does not call
     * onQuadrantToggled again.
     */
    void setQuadrantActive(boolean active) { quadrantBtn.setSelected(active); }

    /** Rebuilds the chips: "All (total)" and one chip per smell type with its count. */
    void updateSmellCounts(Map<SmellType, Integer> counts, int total) {
        chipRow.removeAll();
        // A fresh group is needed because the old chips are discarded with their group; within it,
        // selecting one chip deselects the others.
        ButtonGroup group = new ButtonGroup();
        chipRow.add(chip("All (" + total + ")", null, group));
        for (SmellType t : SmellType.values()) {
            // Every smell type gets a chip even when counts lacks it. With one type at 3 and a
            // total of 5, the row reads "All (5)", that type "(3)" and every other type "(0)". The
            // total is used as given, not summed from counts.
            chipRow.add(chip(t.displayName + " (" + counts.getOrDefault(t, 0) + ")", t, group));
        }
        chipRow.revalidate();
        chipRow.repaint();
    }

    private JToggleButton chip(String text, SmellType smell, ButtonGroup group) {
        // Preselects the chip that matches selectedSmell, so a rebuild keeps the user's choice;
        // for the "All" chip both sides are null.
        JToggleButton b = new JToggleButton(text, smell == selectedSmell);
        b.setFont(font(Font.BOLD));
        b.setFocusPainted(false);
        b.addActionListener(e -> {
            // The choice is recorded before the callback, so a rebuild started from inside the
            // callback already preselects this chip.
            selectedSmell = smell;
            onFilterChanged.accept(smell);
        });
        group.add(b);
        return b;
    }

    private static JCheckBox checkBox(String text, String tooltip) {
        JCheckBox c = new JCheckBox(text);
        c.setOpaque(false);
        c.setFont(font(Font.PLAIN));
        c.setForeground(new Color(0x8B949E));
        c.setToolTipText(tooltip);
        return c;
    }

    private static JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setFont(font(Font.BOLD));
        l.setForeground(new Color(0x6E7681));
        return l;
    }

    private static Font font(int style) { return new Font("JetBrains Mono", style, 10); }
}
