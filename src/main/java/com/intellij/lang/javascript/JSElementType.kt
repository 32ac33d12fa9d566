package com.intellij.lang.javascript

import com.intellij.psi.tree.IElementType

/**
 * A token or node type of JavaScript.
 */
open class JSElementType(debugName: String) : IElementType(debugName, JavascriptLanguage)
