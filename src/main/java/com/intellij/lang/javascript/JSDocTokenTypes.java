package com.intellij.lang.javascript;

import com.intellij.psi.tree.IElementType;

/**
 * Tokens of a JSDoc comment, as the highlighting lexer splits one.
 */
public interface JSDocTokenTypes {
  /**
   * All five tokens belong to JavascriptLanguage through JSDocElementType.
   */
  IElementType DOC_COMMENT_DATA = new JSDocElementType("DOC_COMMENT_DATA");
  IElementType DOC_TAG_NAME = new JSDocElementType("DOC_TAG_NAME");
  IElementType DOC_TAG_TYPE = new JSDocElementType("DOC_TAG_TYPE");
  IElementType DOC_TAG_NAMEPATH = new JSDocElementType("DOC_TAG_NAMEPATH");
  IElementType DOC_DESCRIPTION = new JSDocElementType("DOC_DESCRIPTION");
}
