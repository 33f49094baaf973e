// Stand-in for the IDE's BrowserUtil: hands the address to the desktop, or prints it.
package com.intellij.ide;

import java.awt.Desktop;
import java.net.URI;

public final class BrowserUtil {
    private BrowserUtil() {}

    public static void browse(URI uri) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
                return;
            }
        } catch (Exception ignored) {
            // falls through to printing the address
        }
        System.out.println("Open in a browser: " + uri);
    }
}
