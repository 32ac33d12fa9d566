// Stand-in for the IDE platform's NotificationGroupManager: the groups plugin.xml registers.
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.serviceContainer.ExtensionBean;

/**
 * Each call makes a new group, where the platform returns the registered one.
 */
public final class NotificationGroupManager {
  private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

  public static NotificationGroupManager getInstance() {
    return INSTANCE;
  }

  public NotificationGroup getNotificationGroup(String groupId) {
    for (ExtensionBean bean : ((ApplicationImpl)ApplicationManager.getApplication()).getPluginXml().getExtensions()) {
      if (bean.getExtensionPoint().equals("com.intellij.notificationGroup") && groupId.equals(bean.getAttributes().get("id"))) {
        return new NotificationGroup(groupId);
      }
    }
    return null;
  }
}
