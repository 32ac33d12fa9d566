// Stand-in for the IDE platform's ScreenReader: the host runs with no screen reader.
package com.intellij.util.ui.accessibility;

public final class ScreenReader {
  public static boolean isActive() {
    // Fixed to false here; the platform reports the accessibility setting.
    return false;
  }
}
