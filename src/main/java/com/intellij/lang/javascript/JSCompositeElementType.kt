package com.intellij.lang.javascript

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.types.PsiGenerator
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import java.util.function.Function

/**
 * The type of a JavaScript node that has no stub; the factory it is built with makes the node's PSI.
 */
open class JSCompositeElementType(debugName: String, private val factory: Function<ASTNode, out PsiElement>) :
  JSElementType(debugName), PsiGenerator<PsiElement> {
  /**
   * Calls the factory for every node, so each call gives a new PSI object.
   */
  override fun construct(node: ASTNode): PsiElement = factory.apply(node)

  companion object {
    // Returns IElementType so callers need not know this class.
    @JvmStatic
    fun build(debugName: String, factory: Function<ASTNode, out PsiElement>): IElementType = JSCompositeElementType(debugName, factory)
  }
}
