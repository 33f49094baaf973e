// Stand-in for the IDE's Notification: shows its title and text in a window that does not block,
// or prints them where there is no display.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class Notification {
    /** Every notification shown in this session, oldest first. */
    public static final List<Notification> SHOWN = new CopyOnWriteArrayList<>();

    private final String title;
    private final String content;
    private final NotificationType type;

    Notification(String title, String content, NotificationType type) {
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getContent() { return content; }

    public NotificationType getType() { return type; }

    public void notify(Project project) {
        SHOWN.add(this);
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("[" + type + "] " + title + ": " + content);
            return;
        }
        int kind = type == NotificationType.WARNING
                ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
        JDialog dialog = new JOptionPane("<html>" + content + "</html>", kind).createDialog(title);
        dialog.setModal(false);
        dialog.setVisible(true);
    }
}
