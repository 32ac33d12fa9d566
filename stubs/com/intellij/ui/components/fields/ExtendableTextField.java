// Stand-in for the IDE platform's ExtendableTextField: a text field that can hold extension icons.
package com.intellij.ui.components.fields;

import com.intellij.ui.components.JBTextField;

public class ExtendableTextField extends JBTextField {
}
