// Stand-in for the IDE platform's TextFieldWithHistoryWithBrowseButton: a history field with a browse button.
package com.intellij.ui;

import com.intellij.openapi.ui.ComponentWithBrowseButton;

public class TextFieldWithHistoryWithBrowseButton extends ComponentWithBrowseButton<TextFieldWithHistory> {
  public TextFieldWithHistoryWithBrowseButton() {
    super(new TextFieldWithHistory());
  }

  public void setTextAndAddToHistory(String text) {
    getChildComponent().setTextAndAddToHistory(text);
  }
}
