// Stand-in for the IDE's NotificationGroupManager: the groups the host registered from plugin.xml.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    public static NotificationGroupManager getInstance() { return INSTANCE; }

    public NotificationGroup getNotificationGroup(String id) { return groups.get(id); }

    public void registerNotificationGroup(NotificationGroup group) { groups.put(group.getId(), group); }
}
