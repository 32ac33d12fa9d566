package com.intellij.lang.javascript.psi.ecma6.impl.jsdoc

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.psi.impl.JSElementImpl

/**
 * A type named in JSDoc: {Foo}.
 */
class JSDocSingleTypeImpl(node: ASTNode) : JSElementImpl(node)
