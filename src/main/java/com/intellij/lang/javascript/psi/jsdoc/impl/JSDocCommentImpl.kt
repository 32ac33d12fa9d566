/*
 * Wraps a JSDoc comment node as PSI and reports the node's own element type as the comment's token
 * type.
 */
package com.intellij.lang.javascript.psi.jsdoc.impl

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment
import com.intellij.psi.tree.IElementType

class JSDocCommentImpl(node: ASTNode) : ASTWrapperPsiElement(node), JSDocComment {
  override fun getTokenType(): IElementType = node.elementType
}
