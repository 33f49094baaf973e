// Stand-in for the IDE's JBUI: plain Swing empty borders, with no HiDPI scaling.
package com.intellij.util.ui;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class JBUI {
    private JBUI() {}

    public static final class Borders {
        private Borders() {}

        public static Border empty(int all) { return new EmptyBorder(all, all, all, all); }

        public static Border empty(int vertical, int horizontal) {
            return new EmptyBorder(vertical, horizontal, vertical, horizontal);
        }

        public static Border empty(int top, int left, int bottom, int right) {
            return new EmptyBorder(top, left, bottom, right);
        }

        public static Border emptyTop(int top) { return new EmptyBorder(top, 0, 0, 0); }

        public static Border emptyLeft(int left) { return new EmptyBorder(0, left, 0, 0); }

        public static Border emptyRight(int right) { return new EmptyBorder(0, 0, 0, right); }
    }
}
