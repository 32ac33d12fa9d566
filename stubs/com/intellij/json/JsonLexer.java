// Stand-in for the IDE platform's JSON lexer.
package com.intellij.json;

import com.intellij.lexer.Lexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.json.JsonElementTypes.*;

public final class JsonLexer extends Lexer {
  private CharSequence myBuffer;
  private int myEnd;
  private int myStart;
  private int myTokenEnd;
  private IElementType myType;

  /**
   * initialState is ignored here, so lexing always restarts from the one state getState reports;
   * the platform's lexer resumes in the state it is given.
   */
  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myTokenEnd = startOffset;
    advance();
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public @Nullable IElementType getTokenType() {
    return myType;
  }

  @Override
  public int getTokenStart() {
    return myStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public void advance() {
    myStart = myTokenEnd;
    if (myStart >= myEnd) {
      myType = null;
      return;
    }
    char c = myBuffer.charAt(myStart);
    char next = myStart + 1 < myEnd ? myBuffer.charAt(myStart + 1) : 0;
    int i = myStart + 1;
    if (Character.isWhitespace(c)) {
      while (i < myEnd && Character.isWhitespace(myBuffer.charAt(i))) i++;
      myType = TokenType.WHITE_SPACE;
    }
    else if (c == '/' && next == '/') {
      while (i < myEnd && myBuffer.charAt(i) != '\n') i++;
      myType = LINE_COMMENT;
    }
    else if (c == '/' && next == '*') {
      i = myStart + 2;
      while (i < myEnd && !(myBuffer.charAt(i - 1) == '*' && myBuffer.charAt(i) == '/' && i > myStart + 2)) i++;
      i++;
      myType = BLOCK_COMMENT;
    }
    else if (c == '"' || c == '\'') {
      while (i < myEnd && myBuffer.charAt(i) != c && myBuffer.charAt(i) != '\n') i += myBuffer.charAt(i) == '\\' ? 2 : 1;
      if (i < myEnd && myBuffer.charAt(i) == c) i++;
      myType = c == '"' ? DOUBLE_QUOTED_STRING : SINGLE_QUOTED_STRING;
    }
    else if ("{}[],:".indexOf(c) >= 0) {
      myType = new IElementType[]{L_CURLY, R_CURLY, L_BRACKET, R_BRACKET, COMMA, COLON}["{}[],:".indexOf(c)];
    }
    else if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
      while (i < myEnd && (Character.isLetterOrDigit(myBuffer.charAt(i)) || ".+-".indexOf(myBuffer.charAt(i)) >= 0)) i++;
      myType = NUMBER;
    }
    else if (Character.isJavaIdentifierStart(c)) {
      while (i < myEnd && Character.isJavaIdentifierPart(myBuffer.charAt(i))) i++;
      String word = myBuffer.subSequence(myStart, i).toString();
      myType = word.equals("true") ? TRUE : word.equals("false") ? FALSE : word.equals("null") ? NULL : IDENTIFIER;
    }
    else {
      myType = TokenType.BAD_CHARACTER;
    }
    myTokenEnd = Math.min(i, myEnd);
  }
}
