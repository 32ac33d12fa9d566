// Stand-in for the IDE platform's FlexAdapter: a Lexer over a FlexLexer.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Here start and advance run the flex lexer at once; the platform's adapter finds each token
 * lazily, on first query.
 */
public class FlexAdapter extends Lexer {
  private final FlexLexer myFlex;
  private CharSequence myText;
  private IElementType myTokenType;
  private int myTokenStart;
  private int myTokenEnd;
  private int myState;

  public FlexAdapter(@NotNull FlexLexer flex) {
    myFlex = flex;
  }

  public FlexLexer getFlex() {
    return myFlex;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myText = buffer;
    myFlex.reset(buffer, startOffset, endOffset, initialState);
    advance();
  }

  @Override
  public int getState() {
    return myState;
  }

  @Override
  public IElementType getTokenType() {
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  @Override
  public void advance() {
    try {
      myState = myFlex.yystate();
      myTokenType = myFlex.advance();
      myTokenStart = myFlex.getTokenStart();
      myTokenEnd = myFlex.getTokenEnd();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myText;
  }
}
