package com.intellij.lang.javascript

/**
 * The type of an ActionScript XML literal, whose node is its own PSI. The parser of these dialects
 * makes no such node.
 */
class JSPsiGeneratorElementType(debugName: String) : JSElementType(debugName)
