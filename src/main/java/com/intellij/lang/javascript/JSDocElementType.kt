package com.intellij.lang.javascript

/**
 * A token type inside a JSDoc comment.
 */
class JSDocElementType(debugName: String) : JSElementType(debugName)
