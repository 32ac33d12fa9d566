// Stand-in for the IDE platform's JBTextField: a text field that shows a gray hint while it is empty.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.JTextField;
import java.awt.Color;
import java.awt.Graphics;

public class JBTextField extends JTextField {
  private final StatusText myEmptyText = new StatusText(this);

  public StatusText getEmptyText() {
    return myEmptyText;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (getText().isEmpty() && !myEmptyText.getText().isEmpty()) {
      g.setColor(Color.GRAY);
      g.drawString(myEmptyText.getText(), getInsets().left + 2, getBaseline(getWidth(), getHeight()));
    }
  }
}
