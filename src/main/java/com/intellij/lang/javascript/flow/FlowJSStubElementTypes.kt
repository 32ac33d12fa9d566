package com.intellij.lang.javascript.flow

import com.intellij.lang.javascript.JSElementType
import com.intellij.psi.tree.IElementType

/**
 * The node types of Flow syntax. The parsers of these dialects read no Flow, so no node has them.
 */
interface FlowJSStubElementTypes {
  companion object {
    /**
     * Each is a distinct type, compared by identity, so checks against them are false for every
     * node these parsers build.
     */
    @JvmField val MAYBE_TYPE: IElementType = JSElementType("MAYBE_TYPE")
    @JvmField val FLOW_FUNCTION_TYPE: IElementType = JSElementType("FLOW_FUNCTION_TYPE")
    @JvmField val FLOW_JS_CLASS_EXPRESSION: IElementType = JSElementType("FLOW_JS_CLASS_EXPRESSION")
    @JvmField val FLOW_JS_FUNCTION: IElementType = JSElementType("FLOW_JS_FUNCTION")
    @JvmField val FLOW_JS_FUNCTION_EXPRESSION: IElementType = JSElementType("FLOW_JS_FUNCTION_EXPRESSION")
    @JvmField val TYPE_CAST: IElementType = JSElementType("TYPE_CAST")
    @JvmField val DECLARE_EXPORT_DECLARATION: IElementType = JSElementType("DECLARE_EXPORT_DECLARATION")
  }
}
