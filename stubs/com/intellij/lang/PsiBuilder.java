// Stand-in for the IDE platform's PsiBuilder: the tokens of a text, without whitespace and comments, and
// the markers a parser places over them to build the syntax tree.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiBuilder {
  @NotNull CharSequence getOriginalText();

  @Nullable IElementType getTokenType();

  @Nullable String getTokenText();

  int getCurrentOffset();

  void advanceLexer();

  boolean eof();

  /** The type of the token that many steps ahead, whitespace and comments skipped. */
  @Nullable IElementType lookAhead(int steps);

  /** The type of the token that many steps ahead, whitespace and comments included. */
  @Nullable IElementType rawLookup(int steps);

  int rawTokenTypeStart(int steps);

  void remapCurrentToken(@NotNull IElementType type);

  @NotNull Marker mark();

  void error(@NotNull String messageText);

  @NotNull ASTNode getTreeBuilt();

  interface Marker {
    @NotNull Marker precede();

    void drop();

    void rollbackTo();

    void done(@NotNull IElementType type);

    void collapse(@NotNull IElementType type);

    void doneBefore(@NotNull IElementType type, @NotNull Marker before);

    void error(@NotNull String message);

    void errorBefore(@NotNull String message, @NotNull Marker before);
  }
}
