// Stand-in for the IDE's NotificationGroup: makes notifications that share one group id.
package com.intellij.notification;

public final class NotificationGroup {
    private final String id;

    public NotificationGroup(String id) { this.id = id; }

    public String getId() { return id; }

    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(title, content, type);
    }
}
