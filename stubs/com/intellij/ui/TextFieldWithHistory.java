// Stand-in for the IDE platform's TextFieldWithHistory: an editable combo box that remembers entered texts.
package com.intellij.ui;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import java.awt.Dimension;
import java.util.List;

public class TextFieldWithHistory extends JComboBox<String> {
  private int myHistorySize = 5;

  public TextFieldWithHistory() {
    setEditable(true);
  }

  public int getHistorySize() {
    return myHistorySize;
  }

  /** A negative size keeps the whole history. */
  public void setHistorySize(int historySize) {
    myHistorySize = historySize;
  }

  public void setMinimumAndPreferredWidth(int width) {
    Dimension size = new Dimension(width, getPreferredSize().height);
    setMinimumSize(size);
    setPreferredSize(size);
  }

  public JTextField getTextEditor() {
    return (JTextField)getEditor().getEditorComponent();
  }

  public String getText() {
    return getTextEditor().getText();
  }

  public void setHistory(List<String> history) {
    String text = getText();
    removeAllItems();
    for (String item : history) {
      if (myHistorySize < 0 || getItemCount() < myHistorySize) addItem(item);
    }
    getTextEditor().setText(text);
  }

  public void setTextAndAddToHistory(String text) {
    // Adds the text at the top without trimming the list to the history size, unlike the
    // platform's field.
    if (!text.isEmpty() && ((javax.swing.DefaultComboBoxModel<String>)getModel()).getIndexOf(text) < 0) insertItemAt(text, 0);
    getTextEditor().setText(text);
  }
}
