// Stand-in for the IDE platform's DynamicBundle: messages from a .properties bundle, with {0}-style parameters.
package com.intellij;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.function.Supplier;

public class DynamicBundle {
  private final Class<?> myBundleClass;
  private final String myPath;

  public DynamicBundle(@NotNull Class<?> bundleClass, @NotNull String path) {
    myBundleClass = bundleClass;
    myPath = path;
  }

  public @NotNull String getMessage(@NotNull String key, Object @NotNull ... params) {
    // This always loads the root locale; the platform's DynamicBundle follows the IDE's chosen
    // language instead.
    String value = ResourceBundle.getBundle(myPath, java.util.Locale.ROOT, myBundleClass.getClassLoader()).getString(key);
    return params.length == 0 ? value : MessageFormat.format(value, params);
  }

  public @NotNull Supplier<String> getLazyMessage(@NotNull String key, Object @NotNull ... params) {
    return () -> getMessage(key, params);
  }
}
