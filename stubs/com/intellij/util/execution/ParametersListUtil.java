// Stand-in for the IDE platform's ParametersListUtil: splits a command line into its parameters.
package com.intellij.util.execution;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class ParametersListUtil {
  /** Splits at whitespace outside double quotes; the quotes are removed. */
  public static @NotNull List<String> parse(@NotNull String parameters) {
    List<String> result = new ArrayList<>();
    StringBuilder current = null;
    boolean quoted = false;
    for (char c : parameters.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        if (current == null) current = new StringBuilder();
      }
      else if (Character.isWhitespace(c) && !quoted) {
        if (current != null) result.add(current.toString());
        current = null;
      }
      else {
        if (current == null) current = new StringBuilder();
        current.append(c);
      }
    }
    if (current != null) result.add(current.toString());
    return result;
  }
}
