package com.intellij.lang.javascript

import com.intellij.lang.ASTFactory
import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.tree.IElementType

/**
 * Makes the nodes of the XML parts of JSX: text and attribute values.
 */
class JavascriptASTFactory : ASTFactory() {
  /**
   * Only these two types get a plain CompositeElement; every other type gives null.
   */
  override fun createComposite(type: IElementType): CompositeElement? =
    if (type == JSElementTypes.XML_TEXT || type == JSElementTypes.XML_ATTRIBUTE_VALUE) CompositeElement(type) else null
}
