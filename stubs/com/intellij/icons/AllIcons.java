// Stand-in for the IDE's icon set: blank icons of the IDE's 16 px size.
package com.intellij.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public final class AllIcons {
    private AllIcons() {}

    public static final class Actions {
        private Actions() {}

        public static final Icon Refresh  = new Blank();
        public static final Icon Find     = new Blank();
        public static final Icon Download = new Blank();
    }

    private static final class Blank implements Icon {
        /**
         * Paints nothing, unlike the IDE's icons, which draw an image.
         */
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {}
        @Override public int getIconWidth()  { return 16; }
        @Override public int getIconHeight() { return 16; }
    }
}
