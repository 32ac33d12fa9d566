// Stand-in for the IDE platform's ComponentWithBrowseButton: a component with a "..." button beside it.
package com.intellij.openapi.ui;

import javax.swing.*;
import java.awt.BorderLayout;

public class ComponentWithBrowseButton<C extends JComponent> extends JPanel {
  private final C myComponent;
  private final JButton myButton = new JButton("...");

  public ComponentWithBrowseButton(C component) {
    super(new BorderLayout(2, 0));
    myComponent = component;
    add(component, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
  }

  public C getChildComponent() {
    return myComponent;
  }

  public JButton getButton() {
    return myButton;
  }
}
