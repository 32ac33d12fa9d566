// Stand-in for the IDE platform's AllIcons: blank icons.
package com.intellij.icons;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class AllIcons {
  public static final class Nodes {
    public static final Icon Tag = new ImageIcon();
  }
}
