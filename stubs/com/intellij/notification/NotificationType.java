// Stand-in for the IDE's NotificationType.
package com.intellij.notification;

public enum NotificationType { INFORMATION, WARNING }
