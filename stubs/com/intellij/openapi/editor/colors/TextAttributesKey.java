// Stand-in for the IDE platform's TextAttributesKey: the name of a colour and font setting, made once per
// name.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TextAttributesKey {
  private static final Map<String, TextAttributesKey> ourKeys = new ConcurrentHashMap<>();
  private final String myExternalName;

  private TextAttributesKey(String externalName) {
    myExternalName = externalName;
  }

  public static @NotNull TextAttributesKey createTextAttributesKey(@NotNull String externalName) {
    return ourKeys.computeIfAbsent(externalName, TextAttributesKey::new);
  }

  public @NotNull String getExternalName() {
    return myExternalName;
  }

  @Override
  public String toString() {
    return myExternalName;
  }
}
