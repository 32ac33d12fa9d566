/*
 * Bases IDE types on compiler types: each delegate holds one compiler type and converts its parts
 * through the project's converter service only when it builds text. The union and intersection
 * wrappers add only copying over a composite base, and the intersection is also a
 * JSIntersectionType. The conditional type writes its four parts unless an alias names it. Copies
 * keep the same compiler type, so equivalence by identity carries over to them.
 */
package com.intellij.lang.typescript.tsc.types

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.types.JSIntersectionType
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.typescript.tsc.TypeScriptCompilerTypeConverter
import com.intellij.lang.typescript.tsc.gen.ConditionalType
import com.intellij.lang.typescript.tsc.gen.IntersectionType
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.lang.typescript.tsc.gen.UnionType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.ProcessingContext

/**
 * An IDE type over a type of the compiler, whose parts are converted when asked for.
 */
internal abstract class TypeScriptCompilerTypeDelegate<T : Type>(val tscType: T, val project: Project, source: JSTypeSource)
  : JSTypeBaseImpl(source) {

  /**
   * Looked up from the project on each read, so the delegate stores only the compiler type and the
   * project.
   */
  protected val converter: TypeScriptCompilerTypeConverter
    get() = project.service()

  /**
   * Writes the alias the type was written with, as Partial<Foo>; false when it has none.
   */
  protected fun buildAliasedTypeText(format: TypeTextFormat, builder: JSTypeTextBuilder): Boolean {
    // With no alias nothing is written, and the caller builds the text itself.
    val alias = tscType.aliasSymbol ?: return false
    builder.append(alias.escapedName)
    // Null and empty argument lists both give the bare name; e.g. an alias Partial with argument
    // Foo gives "Partial<Foo>".
    val arguments = tscType.aliasTypeArguments?.let { converter.convertTypeArguments(it) }.orEmpty()
    if (arguments.isNotEmpty()) builder.append("<").append(arguments, ", ", format).append(">")
    // True tells the caller the text is complete and it must return.
    return true
  }

  /** The same compiler type, or the same text. */
  override fun isEquivalentToWithSameClass(type: JSType, context: ProcessingContext?, allowResolve: Boolean): Boolean =
    (type as TypeScriptCompilerTypeDelegate<*>).tscType === tscType || super.isEquivalentToWithSameClass(type, context, allowResolve)
}

internal class TypeScriptCompilerUnionType(tscType: UnionType, project: Project, source: JSTypeSource)
  : TypeScriptCompilerCompositeTypeBase<UnionType>(tscType, project, source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = TypeScriptCompilerUnionType(tscType, project, newSource)
}

/**
 * Code that tests for JSIntersectionType sees this wrapper as one.
 */
internal class TypeScriptCompilerIntersectionType(tscType: IntersectionType, project: Project, source: JSTypeSource)
  : TypeScriptCompilerCompositeTypeBase<IntersectionType>(tscType, project, source), JSIntersectionType {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = TypeScriptCompilerIntersectionType(tscType, project, newSource)
}

/**
 * C extends E ? T : F; the branches come with the properties of the type.
 */
internal class TypeScriptCompilerConditionalTypeImpl(tscType: ConditionalType, project: Project, source: JSTypeSource)
  : TypeScriptCompilerTypeDelegate<ConditionalType>(tscType, project, source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = TypeScriptCompilerConditionalTypeImpl(tscType, project, newSource)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // A conditional written through an alias prints as the alias, not as its four parts.
    if (buildAliasedTypeText(format, builder)) return
    // Loads the properties before the resolved true and false branches are read.
    converter.loadTypeProperties(tscType)
    // Each of the four parts stays null instead of being converted when missing; they are
    // destructured in the order check, extends, true, false.
    val (check, extends, trueType, falseType) = listOf(tscType.checkType, tscType.extendsType, tscType.resolvedTrueType, tscType.resolvedFalseType)
      .map { type -> type?.let { converter.toJSType(it) } }
    // Writes "C extends E ? T : F", each part through the builder's list form so the format
    // applies.
    builder.append(listOf(check), "", format).append(" extends ").append(listOf(extends), "", format)
      .append(" ? ").append(listOf(trueType), "", format).append(" : ").append(listOf(falseType), "", format)
  }
}
