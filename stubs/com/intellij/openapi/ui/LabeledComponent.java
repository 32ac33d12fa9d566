// Stand-in for the IDE platform's LabeledComponent: a component with its label on one side.
package com.intellij.openapi.ui;

import com.intellij.util.ui.UIUtil;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Dimension;

public class LabeledComponent<C extends JComponent> extends JPanel {
  private final JLabel myLabel;

  private LabeledComponent(C component, String text, String labelConstraints) {
    super(new BorderLayout(10, 0));
    myLabel = new JLabel(UIUtil.replaceMnemonicAmpersand(text));
    myLabel.setLabelFor(component);
    add(myLabel, labelConstraints);
    add(component, BorderLayout.CENTER);
  }

  public static <C extends JComponent> LabeledComponent<C> create(C component, String text, String labelConstraints) {
    return new LabeledComponent<>(component, text, labelConstraints);
  }

  /** Labels of anchored components are as wide as the anchor's label. */
  public void setAnchor(LabeledComponent<?> anchor) {
    // This stub widens the anchor's label too, and only once; the platform's anchor sizes only
    // this label.
    int width = Math.max(myLabel.getPreferredSize().width, anchor.myLabel.getPreferredSize().width);
    myLabel.setPreferredSize(new Dimension(width, myLabel.getPreferredSize().height));
    anchor.myLabel.setPreferredSize(new Dimension(width, anchor.myLabel.getPreferredSize().height));
  }
}
