// Stand-in for the IDE platform's EditorColors.
package com.intellij.openapi.editor.colors;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

public interface EditorColors {
  static @NotNull TextAttributesKey createInjectedLanguageFragmentKey(@NotNull Language language) {
    return TextAttributesKey.createTextAttributesKey(language.getID() + ":INJECTED_LANGUAGE_FRAGMENT");
  }
}
