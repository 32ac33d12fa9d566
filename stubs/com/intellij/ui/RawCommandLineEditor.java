// Stand-in for the IDE platform's RawCommandLineEditor: a one-line field for command-line arguments.
package com.intellij.ui;

import com.intellij.ui.components.fields.ExtendableTextField;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Font;

/**
 * A plain text field, without the platform's expand button for multi-line arguments.
 */
public class RawCommandLineEditor extends JPanel {
  private final ExtendableTextField myEditorField = new ExtendableTextField();

  public RawCommandLineEditor() {
    super(new BorderLayout());
    add(myEditorField);
  }

  public RawCommandLineEditor withMonospaced(boolean monospaced) {
    if (monospaced) myEditorField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, myEditorField.getFont().getSize()));
    return this;
  }

  public ExtendableTextField getEditorField() {
    return myEditorField;
  }

  public String getText() {
    return myEditorField.getText();
  }

  public void setText(String text) {
    myEditorField.setText(text);
  }
}
