// Stand-in for the IDE platform's CommonCodeStyleSettings: the code style options every language has.
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
  public boolean SPACE_BEFORE_METHOD_CALL_PARENTHESES = false;
  public boolean SPACE_WITHIN_METHOD_CALL_PARENTHESES = false;
}
