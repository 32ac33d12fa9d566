/*
 * Gives a class written as an expression a type that prints as its name, or as typeof name in the
 * static context, with an unnamed class shown as (Anonymous class). The public constructor derives
 * the type source from the expression itself, and a copy with a new source keeps the expression
 * and the context. Two such types are equivalent only when both share the expression and the
 * context.
 */
package com.intellij.lang.javascript.psi.types.evaluable

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.ecmascript6.psi.JSClassExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSTypeContext
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.util.ProcessingContext

/**
 * The type of a class written as an expression: its instances, or in the static context the class itself.
 */
class JSClassExpressionType private constructor(private val classExpression: JSClassExpression, private val typeContext: JSTypeContext,
                                                source: JSTypeSource) : JSTypeBaseImpl(source) {
  constructor(classExpression: JSClassExpression, typeContext: JSTypeContext)
    : this(classExpression, typeContext, JSTypeSourceFactory.createTypeSource(classExpression, true))

  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSClassExpressionType(classExpression, typeContext, newSource)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    val name = classExpression.name ?: "(Anonymous class)"
    // For a class expression named Foo, the static context prints typeof Foo and any other context
    // prints Foo.
    builder.append(if (typeContext == JSTypeContext.STATIC) "typeof $name" else name)
  }

  /** Types of one class expression, on the same side. */
  override fun isEquivalentToWithSameClass(type: JSType, context: ProcessingContext?, allowResolve: Boolean): Boolean =
    (type as JSClassExpressionType).classExpression == classExpression && type.typeContext == typeContext
}
