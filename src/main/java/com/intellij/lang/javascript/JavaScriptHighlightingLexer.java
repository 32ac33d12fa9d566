/*
 * Wraps a JSFlexAdapter and splits each token it yields into coloured parts. split() reads the
 * inner lexer's current token and fills myStarts and myTypes. getTokenType, getTokenStart and
 * getTokenEnd report the part at myPart. advance() steps through the parts first and moves the
 * inner lexer only after the last one, splitting again. getState passes the inner lexer's state
 * through, so every part of one inner token reports the same state.
 */
package com.intellij.lang.javascript;

import com.intellij.lexer.Lexer;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The lexer for colouring: the tokens of the dialect's lexer, with escape sequences split out of string
 * literals and tags and types split out of doc comments.
 */
public class JavaScriptHighlightingLexer extends Lexer {
  private final Lexer myLexer;
  /** The parts of the current token of myLexer: start offsets, with the end as the last one, and types. */
  private final List<Integer> myStarts = new ArrayList<>();
  private final List<IElementType> myTypes = new ArrayList<>();
  /**
   * Index of the current part, which spans myStarts.get(myPart) to myStarts.get(myPart + 1); this
   * is why myStarts has one more entry than myTypes.
   */
  private int myPart;

  public JavaScriptHighlightingLexer(@NotNull DialectOptionHolder dialect) {
    myLexer = new JSFlexAdapter(dialect);
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myLexer.start(buffer, startOffset, endOffset, initialState);
    split();
  }

  @Override
  public int getState() {
    return myLexer.getState();
  }

  @Override
  public @Nullable IElementType getTokenType() {
    // Empty lists mean the inner lexer has no token left, because split() then adds nothing.
    return myTypes.isEmpty() ? null : myTypes.get(myPart);
  }

  @Override
  public int getTokenStart() {
    return myStarts.get(myPart);
  }

  @Override
  public int getTokenEnd() {
    return myStarts.get(myPart + 1);
  }

  @Override
  public void advance() {
    // A token with a single part moves the inner lexer on at the first advance.
    if (++myPart >= myTypes.size()) {
      myLexer.advance();
      split();
    }
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myLexer.getBufferSequence();
  }

  private void split() {
    myStarts.clear();
    myTypes.clear();
    myPart = 0;
    IElementType type = myLexer.getTokenType();
    // At the end of input both lists stay empty, without even the end offset.
    if (type == null) return;
    int start = myLexer.getTokenStart(), end = myLexer.getTokenEnd();
    CharSequence text = myLexer.getBufferSequence();
    myStarts.add(start);
    myTypes.add(type);
    if (type == JSTokenTypes.STRING_LITERAL || type == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL || type == JSTokenTypes.STRING_TEMPLATE_PART) {
      myTypes.clear();
      myStarts.clear();
      for (int i = start; i < end; ) {
        int next = i + 1;
        IElementType partType = type;
        // A backslash that is the token's last character stays plain text.
        if (text.charAt(i) == '\\' && i + 1 < end) {
          next = escapeEnd(text, i, end);
          // An escape that escapeEnd rejects still covers the backslash and the next character, as
          // set below.
          partType = next < 0 ? (text.charAt(i + 1) == 'u' ? StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN
                                                              : StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN)
                              : StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN;
          if (next < 0) next = i + 2;
        }
        // Each escape starts a new part, and plain text starts one only after an escape. For
        // example, "a\nb" gives three parts: "a as string, \n as a valid escape, and b" as string.
        if (myTypes.isEmpty() || partType != type || myTypes.get(myTypes.size() - 1) != type) {
          myStarts.add(i);
          myTypes.add(partType);
        }
        i = next;
      }
    }
    else if (type == JSTokenTypes.DOC_COMMENT) {
      myTypes.clear();
      myStarts.clear();
      for (int i = start; i < end; ) {
        char c = text.charAt(i);
        int next = i + 1;
        IElementType partType = JSTokenTypes.DOC_COMMENT;
        // A '@' followed by a letter starts a tag name that runs over letters and digits, as in
        // @param. A lone '@' stays comment text.
        if (c == '@' && Character.isLetter(i + 1 < end ? text.charAt(i + 1) : ' ')) {
          while (next < end && Character.isLetterOrDigit(text.charAt(next))) next++;
          partType = JSDocTokenTypes.DOC_TAG_NAME;
        }
        else if (c == '{') {
          while (next < end && text.charAt(next - 1) != '}') next++;
          partType = JSDocTokenTypes.DOC_TAG_TYPE;
        }
        // Tag names and types always open a part of their own, while adjacent comment text merges
        // into one part.
        if (myTypes.isEmpty() || partType != JSTokenTypes.DOC_COMMENT || myTypes.get(myTypes.size() - 1) != partType) {
          myStarts.add(i);
          myTypes.add(partType);
        }
        i = next;
      }
    }
    // The closing end offset is what bounds the last part.
    myStarts.add(end);
  }

  /** The end of the escape sequence at i, or -1 when it is malformed. */
  private static int escapeEnd(CharSequence text, int i, int end) {
    char c = text.charAt(i + 1);
    int digits = c == 'x' ? 2 : c == 'u' ? (i + 2 < end && text.charAt(i + 2) == '{' ? -1 : 4) : 0;
    if (digits == 0) return i + 2;
    int j = i + 2;
    if (digits < 0) {
      for (j++; j < end && Character.digit(text.charAt(j), 16) >= 0; j++) ;
      return j < end && text.charAt(j) == '}' && j > i + 3 ? j + 1 : -1;
    }
    // A short form such as \x4 at the token end gives -1.
    for (; j < i + 2 + digits; j++) {
      if (j >= end || Character.digit(text.charAt(j), 16) < 0) return -1;
    }
    return j;
  }
}
