// Stand-in for the IDE platform's JsonLanguage: JSON, with the comments, single quotes and trailing commas
// that config files use.
package com.intellij.json;

import com.intellij.lang.Language;

public final class JsonLanguage extends Language {
  public static final JsonLanguage INSTANCE = new JsonLanguage();

  private JsonLanguage() {
    super("JSON");
  }
}
