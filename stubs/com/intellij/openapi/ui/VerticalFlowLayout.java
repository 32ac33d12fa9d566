// Stand-in for the IDE platform's VerticalFlowLayout: components one under another, each as wide as the container.
package com.intellij.openapi.ui;

import java.awt.GridLayout;

public class VerticalFlowLayout extends GridLayout {
  public VerticalFlowLayout() {
    // GridLayout gives every row the same height, unlike the platform's layout, which keeps each
    // preferred height.
    super(0, 1, 0, 5);
  }
}
