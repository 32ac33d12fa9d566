// Stand-in for the IDE platform's ExtendableTextField: a text field that can hold extension icons.
package com.intellij.ui.components.fields;

import javax.swing.JTextField;

public class ExtendableTextField extends JTextField {
}
