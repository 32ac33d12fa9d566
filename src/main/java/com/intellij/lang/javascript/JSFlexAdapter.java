package com.intellij.lang.javascript;

import com.intellij.lexer.FlexAdapter;
import org.jetbrains.annotations.NotNull;

/**
 * The lexer of a JavaScript dialect.
 */
public class JSFlexAdapter extends FlexAdapter {
  /**
   * The dialect decides what the lexer accepts, so each dialect needs its own adapter.
   */
  public JSFlexAdapter(@NotNull DialectOptionHolder dialect) {
    super(new JavaScriptLexer(dialect));
  }
}
