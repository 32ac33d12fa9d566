// Stand-in for the IDE platform's NotificationGroup: notifications of one kind, registered in plugin.xml.
package com.intellij.notification;

public class NotificationGroup {
  private final String myId;

  NotificationGroup(String id) {
    myId = id;
  }

  public Notification createNotification(String title, String content, NotificationType type) {
    return new Notification(myId, title, content, type);
  }
}
