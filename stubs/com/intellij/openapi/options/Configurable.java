// Stand-in for the IDE's Configurable: a settings page the host shows under File > Settings.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
    String getDisplayName();

    JComponent createComponent();

    boolean isModified();

    void apply();

    void reset();
}
