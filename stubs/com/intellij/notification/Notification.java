// Stand-in for the IDE platform's Notification: the host shows it as a line on the standard output.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public class Notification {
  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final NotificationType myType;

  public Notification(String groupId, String title, String content, NotificationType type) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
    myType = type;
  }

  public void notify(Project project) {
    System.out.println("notification (" + myGroupId + ", " + myType + "): " + myTitle + ": " + myContent);
  }
}
