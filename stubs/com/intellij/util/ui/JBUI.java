// Stand-in for the IDE platform's JBUI: borders and insets (unscaled here).
package com.intellij.util.ui;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import java.awt.Insets;

public final class JBUI {
  public static Insets insets(int top, int left, int bottom, int right) {
    return new Insets(top, left, bottom, right);
  }

  public static Insets insetsBottom(int bottom) {
    return new Insets(0, 0, bottom, 0);
  }

  public static final class Borders {
    public static Border emptyLeft(int offset) {
      return new EmptyBorder(0, offset, 0, 0);
    }
  }
}
