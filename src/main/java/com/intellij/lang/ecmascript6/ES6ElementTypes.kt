package com.intellij.lang.ecmascript6

import com.intellij.lang.ecmascript6.psi.impl.ES6DoExpressionImpl
import com.intellij.lang.ecmascript6.psi.impl.ES6MetaPropertyImpl
import com.intellij.lang.ecmascript6.psi.impl.JSBindExpressionImpl
import com.intellij.lang.javascript.JSCompositeElementType
import com.intellij.lang.javascript.JSElementType
import com.intellij.lang.javascript.psi.ecma6.impl.ES6TaggedTemplateExpressionImpl
import com.intellij.lang.javascript.psi.ecma6.impl.JSWithClauseImpl
import com.intellij.psi.tree.IElementType

interface ES6ElementTypes {
  companion object {
    private fun beginMetaProperty(): IElementType {
      // Each composite type is built with the constructor of its PSI implementation, so the parser
      // creates that class for nodes of this type.
      val result = JSCompositeElementType.build("META_PROPERTY", ::ES6MetaPropertyImpl)
      return result
    }

    @JvmField
    val META_PROPERTY: IElementType = beginMetaProperty()

    private fun beginBindExpression(): IElementType {
      val result = JSCompositeElementType.build("BIND_EXPRESSION", ::JSBindExpressionImpl)
      return result
    }

    @JvmField
    val BIND_EXPRESSION: IElementType = beginBindExpression()

    private fun beginDoExpression(): IElementType {
      val result = JSCompositeElementType.build("DO_EXPRESSION", ::ES6DoExpressionImpl)
      return result
    }

    @JvmField
    val DO_EXPRESSION: IElementType = beginDoExpression()

    private fun beginTaggedTemplateExpression(): IElementType {
      val result = JSCompositeElementType.build("TAGGED_TEMPLATE_EXPRESSION", ::ES6TaggedTemplateExpressionImpl)
      return result
    }

    @JvmField
    val TAGGED_TEMPLATE_EXPRESSION: IElementType = beginTaggedTemplateExpression()

    private fun beginWithClause(): IElementType {
      val result = JSCompositeElementType.build("WITH_CLAUSE", ::JSWithClauseImpl)
      return result
    }

    @JvmField
    val WITH_CLAUSE: IElementType = beginWithClause()

    /**
     * WITH_ENTRY is a plain element type with no PSI factory, unlike the composite types above.
     */
    @JvmField
    val WITH_ENTRY: IElementType = JSElementType("WITH_ENTRY")
  }
}
