// Stand-in for the IDE platform's StatusText: the gray text an empty component shows.
package com.intellij.util.ui;

import java.awt.Component;

public class StatusText {
  private final Component myOwner;
  private String myText = "";

  public StatusText(Component owner) {
    myOwner = owner;
  }

  public String getText() {
    return myText;
  }

  public StatusText setText(String text) {
    myText = text;
    myOwner.repaint();
    return this;
  }
}
