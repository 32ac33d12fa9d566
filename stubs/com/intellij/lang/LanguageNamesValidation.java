// Stand-in for the IDE platform's LanguageNamesValidation: whether a text is a name in a language (a Java-style
// identifier here, as in JavaScript).
package com.intellij.lang;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class LanguageNamesValidation {
  public static boolean isIdentifier(@NotNull Language language, @NotNull String name, Project project) {
    // The language is ignored here; the platform asks that language's own names validator.
    return !name.isEmpty() && Character.isJavaIdentifierStart(name.charAt(0)) && name.chars().allMatch(Character::isJavaIdentifierPart);
  }
}
