// Stand-in for the IDE platform's AdvancedSettings: the settings plugin.xml declares (advancedSetting), with their
// defaults; a system property of the same id overrides one.
package com.intellij.openapi.options.advanced;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.serviceContainer.ExtensionBean;
import org.jetbrains.annotations.NotNull;

public final class AdvancedSettings {
  public static <T extends Enum<T>> @NotNull T getEnum(@NotNull String id, @NotNull Class<T> enumClass) {
    String value = System.getProperty(id);
    for (ExtensionBean bean : ((ApplicationImpl)ApplicationManager.getApplication()).getPluginXml().getExtensions()) {
      if (value == null && bean.getExtensionPoint().equals("com.intellij.advancedSetting") && id.equals(bean.getAttributes().get("id"))) {
        value = bean.getAttributes().get("default");
      }
    }
    if (value == null) throw new IllegalArgumentException("Advanced setting " + id + " is not defined");
    return Enum.valueOf(enumClass, value);
  }
}
