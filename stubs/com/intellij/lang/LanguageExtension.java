// Stand-in for the IDE platform's LanguageExtension: the extensions of a point that plugin.xml declares for
// a language (its "language" attribute), looked up along the language's base languages.
package com.intellij.lang;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.serviceContainer.ExtensionBean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class LanguageExtension<T> {
  private final String myName;

  public LanguageExtension(@NotNull String epName) {
    myName = epName;
  }

  @SuppressWarnings("unchecked")
  public @NotNull List<T> allForLanguage(@NotNull Language language) {
    ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
    List<T> result = new ArrayList<>();
    // Scans plugin.xml on every call; the platform caches the result.
    for (Language l = language; l != null; l = l.getBaseLanguage()) {
      for (ExtensionBean bean : application.getPluginXml().getExtensions()) {
        if (bean.getExtensionPoint().equals(myName) && l.getID().equals(bean.getAttributes().get("language"))) {
          result.add((T)application.getExtension(bean));
        }
      }
    }
    return result;
  }

  public @Nullable T forLanguage(@NotNull Language language) {
    List<T> all = allForLanguage(language);
    return all.isEmpty() ? null : all.get(0);
  }

  /** Those for the language, then those for any language. */
  public @NotNull List<T> allForLanguageOrAny(@NotNull Language language) {
    List<T> result = new ArrayList<>(allForLanguage(language));
    result.addAll(allForLanguage(Language.ANY));
    return result;
  }
}
