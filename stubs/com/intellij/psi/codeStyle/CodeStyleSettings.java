// Stand-in for the IDE platform's CodeStyleSettings: the common options of each language and the custom options of
// each class, made with their defaults on first use.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CodeStyleSettings {
  private final Map<Object, Object> mySettings = new ConcurrentHashMap<>();

  public @NotNull CommonCodeStyleSettings getCommonSettings(@NotNull Language language) {
    return (CommonCodeStyleSettings)mySettings.computeIfAbsent(language, l -> new CommonCodeStyleSettings());
  }

  public <T> @NotNull T getCustomSettings(@NotNull Class<T> type) {
    return type.cast(mySettings.computeIfAbsent(type, t -> {
      try {
        // Needs a no-argument constructor here; the platform passes the container.
        return type.getConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }));
  }
}
