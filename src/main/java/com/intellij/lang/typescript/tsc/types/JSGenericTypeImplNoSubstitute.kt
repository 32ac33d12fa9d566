/*
 * Wraps a compiler generic type so that the IDE keeps its compiler-given arguments as they are.
 * Construction throws on any null argument, because of requireNoNulls. Copies carry the same
 * compiler type, and equivalence first checks whether both wrap the very same compiler object,
 * then falls back to the inherited comparison.
 */
package com.intellij.lang.typescript.tsc.types

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.openapi.project.Project
import com.intellij.util.ProcessingContext

/**
 * A generic type from the compiler, with its type arguments as the compiler gave them: never substituted again.
 */
internal class JSGenericTypeImplNoSubstitute(
  source: JSTypeSource,
  type: JSType,
  arguments: List<JSType?>,
  private val project: Project,
  private val tscType: Type,
) : JSGenericTypeImpl(source, type, arguments.requireNoNulls()) {
  /**
   * The copy keeps tscType, so the identity check below still holds between a type and its copies.
   */
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSGenericTypeImplNoSubstitute(newSource, type, arguments, project, tscType)

  /**
   * Identity of the compiler object lets two wrappers match without comparing their arguments.
   */
  override fun isEquivalentToWithSameClass(type: JSType, context: ProcessingContext?, allowResolve: Boolean): Boolean =
    (type as JSGenericTypeImplNoSubstitute).tscType === tscType || super.isEquivalentToWithSameClass(type, context, allowResolve)
}
