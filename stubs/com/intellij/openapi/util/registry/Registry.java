// Stand-in for the IDE platform's Registry: the keys plugin.xml declares, with their defaults; a system
// property of the same name overrides a key.
package com.intellij.openapi.util.registry;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import org.jetbrains.annotations.NotNull;

import java.util.MissingResourceException;

public final class Registry {
  private static String value(@NotNull String key) {
    String value = System.getProperty(key);
    if (value != null) return value;
    value = ((ApplicationImpl)ApplicationManager.getApplication()).getPluginXml().getRegistryDefaults().get(key);
    if (value == null) throw new MissingResourceException("Registry key " + key + " is not defined", Registry.class.getName(), key);
    return value;
  }

  public static boolean is(@NotNull String key) {
    return Boolean.parseBoolean(value(key));
  }

  public static boolean is(@NotNull String key, boolean defaultValue) {
    try {
      return is(key);
    }
    catch (MissingResourceException e) {
      return defaultValue;
    }
  }

  public static int intValue(@NotNull String key) {
    return Integer.parseInt(value(key));
  }

  public static double doubleValue(@NotNull String key) {
    return Double.parseDouble(value(key));
  }

  public static @NotNull String stringValue(@NotNull String key) {
    return value(key);
  }
}
