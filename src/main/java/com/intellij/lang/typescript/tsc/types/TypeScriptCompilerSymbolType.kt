/*
 * Gives the type of a compiler symbol lazily: the symbol type builder service computes it on first
 * need, and text building writes that result. Copies share the symbol, and two such types are
 * equivalent when they hold the same symbol object, or else when the inherited check says so.
 */
package com.intellij.lang.typescript.tsc.types

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.typescript.tsc.TypeScriptCompilerSymbolTypeBuilder
import com.intellij.lang.typescript.tsc.gen.Symbol
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.ProcessingContext

/**
 * The type of a symbol of the compiler, such as a property or parameter, taken from the service on first use; its
 * source is the first declaration of the symbol.
 */
internal class TypeScriptCompilerSymbolType(
  private val symbol: Symbol,
  private val project: Project,
  source: JSTypeSource = JSTypeSourceFactory.createTypeSource(
    project.service<TypeScriptCompilerSymbolTypeBuilder>().findPsiDeclarationsSeq(symbol).firstOrNull(), true),
) : JSTypeBaseImpl(source) {
  /**
   * Built at most once per instance, on first read, and may be null; a copy builds its own.
   */
  private val type: JSType? by lazy { project.service<TypeScriptCompilerSymbolTypeBuilder>().buildTypeOfSymbol(symbol) }

  override fun copyWithNewSource(newSource: JSTypeSource): JSType = TypeScriptCompilerSymbolType(symbol, project, newSource)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // Passed as a one-element list so the builder's list form writes it with the given format.
    builder.append(listOf(type), "", format)
  }

  /**
   * Holding the same symbol object is enough; the types need not be built to compare.
   */
  override fun isEquivalentToWithSameClass(type: JSType, context: ProcessingContext?, allowResolve: Boolean): Boolean =
    (type as TypeScriptCompilerSymbolType).symbol === symbol || super.isEquivalentToWithSameClass(type, context, allowResolve)
}
