/*
 * Defines the element types that tag ES6 syntax tree nodes for meta properties, bind expressions,
 * do expressions, tagged templates and with clauses. Each composite type pairs a debug name with
 * the constructor of its PSI implementation through JSCompositeElementType.build. Each type is
 * stored in a @JvmField of the interface's companion, so Java code reads it as a static constant.
 * WITH_ENTRY is a plain JSElementType that has no implementation constructor.
 */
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
    /**
     * The private factories are called only by the field initializers, so each type is created
     * once, when the companion is initialized.
     */
    private fun createMetaProperty(): IElementType {
      return JSCompositeElementType.build("META_PROPERTY", ::ES6MetaPropertyImpl)
    }

    @JvmField
    val META_PROPERTY: IElementType = createMetaProperty()

    private fun createBindExpression(): IElementType {
      return JSCompositeElementType.build("BIND_EXPRESSION", ::JSBindExpressionImpl)
    }

    @JvmField
    val BIND_EXPRESSION: IElementType = createBindExpression()

    private fun createDoExpression(): IElementType {
      return JSCompositeElementType.build("DO_EXPRESSION", ::ES6DoExpressionImpl)
    }

    @JvmField
    val DO_EXPRESSION: IElementType = createDoExpression()

    private fun createTaggedTemplateExpression(): IElementType {
      return JSCompositeElementType.build("TAGGED_TEMPLATE_EXPRESSION", ::ES6TaggedTemplateExpressionImpl)
    }

    @JvmField
    val TAGGED_TEMPLATE_EXPRESSION: IElementType = createTaggedTemplateExpression()

    private fun createWithClause(): IElementType {
      return JSCompositeElementType.build("WITH_CLAUSE", ::JSWithClauseImpl)
    }

    @JvmField
    val WITH_CLAUSE: IElementType = createWithClause()

    @JvmField
    val WITH_ENTRY: IElementType = JSElementType("WITH_ENTRY")
  }
}
