// Stand-in for the IDE platform's HighlightSeverity: how severe a highlighted problem is.
package com.intellij.lang.annotation;

import org.jetbrains.annotations.NotNull;

/**
 * Equality here is identity, unlike the platform's class, which compares severities by name.
 */
public final class HighlightSeverity implements Comparable<HighlightSeverity> {
  public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);
  public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);
  public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
  public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

  private final String myName;
  private final int myVal;

  public HighlightSeverity(@NotNull String name, int val) {
    myName = name;
    myVal = val;
  }

  public @NotNull String getName() {
    return myName;
  }

  @Override
  public int compareTo(@NotNull HighlightSeverity o) {
    return Integer.compare(myVal, o.myVal);
  }

  @Override
  public String toString() {
    return myName;
  }
}
