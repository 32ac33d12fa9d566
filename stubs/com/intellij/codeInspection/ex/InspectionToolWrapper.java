// Stand-in for the IDE platform's InspectionToolWrapper: an inspection as plugin.xml declares it.
package com.intellij.codeInspection.ex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InspectionToolWrapper<T, E> {
  private final T myTool;
  private final String myShortName;
  private final String myDisplayName;
  private final String myLanguage;

  /**
   * Takes a ready tool; the platform's wrapper makes it lazily from its plugin.xml entry.
   */
  public InspectionToolWrapper(@NotNull T tool, @NotNull String shortName, @NotNull String displayName, @Nullable String language) {
    myTool = tool;
    myShortName = shortName;
    myDisplayName = displayName;
    myLanguage = language;
  }

  public @NotNull T getTool() {
    return myTool;
  }

  public @NotNull String getShortName() {
    return myShortName;
  }

  public @NotNull String getDisplayName() {
    return myDisplayName;
  }

  public @Nullable String getLanguage() {
    return myLanguage;
  }
}
