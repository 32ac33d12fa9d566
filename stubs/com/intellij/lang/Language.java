// Stand-in for the IDE platform's Language: a language or dialect, found by its id.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Language {
  private static final Map<String, Language> ourLanguages = new ConcurrentHashMap<>();
  public static final Language ANY = new Language("") { };

  private final Language myBaseLanguage;
  private final String myID;

  protected Language(@NotNull String id) {
    this(null, id);
  }

  protected Language(@Nullable Language baseLanguage, @NotNull String id) {
    myBaseLanguage = baseLanguage;
    myID = id;
    if (ourLanguages.putIfAbsent(id, this) != null) throw new IllegalStateException("Language '" + id + "' is already registered");
  }

  public static @Nullable Language findLanguageByID(@Nullable String id) {
    return id == null ? null : ourLanguages.get(id);
  }

  public @NotNull String getID() {
    return myID;
  }

  public @NotNull String getDisplayName() {
    return myID;
  }

  public @Nullable Language getBaseLanguage() {
    return myBaseLanguage;
  }

  /** Whether this language is the given one or a dialect of it. */
  public boolean isKindOf(@NotNull Language another) {
    for (Language l = this; l != null; l = l.myBaseLanguage) {
      if (l == another) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return "Language: " + myID;
  }
}
