/*
 * Reads the parts of a mapped type such as { -readonly [K in T]-?: V } from its syntax: the first
 * mapped type parameter child, the type after the colon, and flags from direct child tokens for
 * readonly, ? and a minus before either.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

/**
 * A mapped type.
 */
public interface TypeScriptMappedType extends TypeScriptType {
  default @Nullable TypeScriptMappedTypeParameter getTypeParameter() {
    for (PsiElement child : getChildren()) {
      if (child instanceof TypeScriptMappedTypeParameter parameter) return parameter;
    }
    return null;
  }

  /** The type of the members, after the colon. */
  default @Nullable TypeScriptType getResultTypeElement() {
    return TypeScriptTypeParser.typeAfter(this, JSTokenTypes.COLON);
  }

  /**
   * Also true for -readonly, since only the keyword's presence is checked.
   */
  default boolean isReadonly() {
    return getNode().findChildByType(JSTokenTypes.READONLY_KEYWORD) != null;
  }

  default boolean isOptional() {
    return getNode().findChildByType(JSTokenTypes.QUEST) != null;
  }

  /** -readonly */
  default boolean isMinusReadonly() {
    return isMinusBefore(JSTokenTypes.READONLY_KEYWORD);
  }

  /** -? */
  default boolean isMinusOptional() {
    return isMinusBefore(JSTokenTypes.QUEST);
  }

  /**
   * Takes the first such modifier token, skips whitespace before it, and checks for a minus; "-
   * readonly" counts, "+readonly" or no modifier gives false.
   */
  private boolean isMinusBefore(IElementType modifier) {
    ASTNode node = getNode().findChildByType(modifier);
    ASTNode previous = node == null ? null : node.getTreePrev();
    while (previous != null && previous.getElementType() == TokenType.WHITE_SPACE) previous = previous.getTreePrev();
    return previous != null && previous.getElementType() == JSTokenTypes.MINUS;
  }
}
