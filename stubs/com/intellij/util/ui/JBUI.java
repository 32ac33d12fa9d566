// Stand-in for the IDE platform's JBUI: insets (unscaled here).
package com.intellij.util.ui;

import java.awt.Insets;

public final class JBUI {
  public static Insets insetsBottom(int bottom) {
    return new Insets(0, 0, bottom, 0);
  }
}
