// Stand-in for the IDE platform's JBUIScale: sizes for a screen at 100% scale.
package com.intellij.ui.scale;

public final class JBUIScale {
  public static int scale(int size) {
    // Always unscaled here; the platform multiplies by the scale factor, so 10 becomes 20 at 200%.
    return size;
  }
}
