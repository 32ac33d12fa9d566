package com.intellij.lang.actionscript

import com.intellij.lang.javascript.JSElementType
import com.intellij.psi.tree.IElementType

/**
 * The node types of ActionScript declarations. The parsers of these dialects read no ActionScript, so
 * no node has them.
 */
interface ActionScriptStubElementTypes {
  companion object {
    /**
     * Unlike the ES6 types, these take no PSI factory, only a name.
     */
    @JvmField val LOCAL_VARIABLE: IElementType = JSElementType("LOCAL_VARIABLE")
    @JvmField val ACTIONSCRIPT_VARIABLE: IElementType = JSElementType("ACTIONSCRIPT_VARIABLE")
    @JvmField val ACTIONSCRIPT_FUNCTION: IElementType = JSElementType("ACTIONSCRIPT_FUNCTION")
    @JvmField val ACTIONSCRIPT_FUNCTION_EXPRESSION: IElementType = JSElementType("ACTIONSCRIPT_FUNCTION_EXPRESSION")
    @JvmField val ACTIONSCRIPT_ATTRIBUTE_LIST: IElementType = JSElementType("ACTIONSCRIPT_ATTRIBUTE_LIST")
  }
}
