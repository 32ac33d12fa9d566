// Stand-in for the IDE platform's LanguageUtil.
package com.intellij.lang;

import com.intellij.lexer.Lexer;
import org.jetbrains.annotations.NotNull;

public final class LanguageUtil {
  /** Whether the two tokens, written with nothing between them, lex again as the same two tokens. */
  public static @NotNull ParserDefinition.SpaceRequirements canStickTokensTogetherByLexer(ASTNode left, ASTNode right, Lexer lexer) {
    String text = left.getText() + right.getText();
    lexer.start(text, 0, text.length(), 0);
    boolean same = lexer.getTokenType() == left.getElementType() && lexer.getTokenEnd() == left.getTextLength();
    if (same) {
      lexer.advance();
      same = lexer.getTokenType() == right.getElementType() && lexer.getTokenEnd() == text.length();
    }
    return same ? ParserDefinition.SpaceRequirements.MAY : ParserDefinition.SpaceRequirements.MUST;
  }
}
