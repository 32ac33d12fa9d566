// Stand-in for the IDE platform's FormBuilder: a two-column form of labels and components.
package com.intellij.util.ui;

import javax.swing.*;
import java.awt.*;

public class FormBuilder {
  private final JPanel myPanel = new JPanel(new GridBagLayout());
  private boolean myAlignLabelOnRight = true;
  private int myRow;

  public FormBuilder setAlignLabelOnRight(boolean alignLabelOnRight) {
    myAlignLabelOnRight = alignLabelOnRight;
    return this;
  }

  public FormBuilder addLabeledComponent(String labelText, JComponent component) {
    return addLabeledComponent(labelText, component, 4);
  }

  public FormBuilder addLabeledComponent(String labelText, JComponent component, int topInset) {
    JLabel label = new JLabel(UIUtil.replaceMnemonicAmpersand(labelText));
    label.setLabelFor(component);
    int anchor = myAlignLabelOnRight ? GridBagConstraints.EAST : GridBagConstraints.WEST;
    myPanel.add(label, new GridBagConstraints(0, myRow, 1, 1, 0, 0, anchor, GridBagConstraints.NONE, new Insets(topInset, 0, 0, 10), 0, 0));
    myPanel.add(component, new GridBagConstraints(1, myRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(topInset, 0, 0, 0), 0, 0));
    return this;
  }

  public FormBuilder addComponent(JComponent component) {
    myPanel.add(component, new GridBagConstraints(0, myRow++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 0, 0, 0), 0, 0));
    return this;
  }

  public FormBuilder addSeparator(int topInset) {
    myPanel.add(new JSeparator(), new GridBagConstraints(0, myRow++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(topInset, 0, 0, 0), 0, 0));
    return this;
  }

  public JPanel getPanel() {
    return myPanel;
  }
}
