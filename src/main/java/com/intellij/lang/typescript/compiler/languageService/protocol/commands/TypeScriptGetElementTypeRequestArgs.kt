/*
 * Immutable type request arguments for a file range. copyWithForceReturn uses the data-class copy,
 * so only forceReturnType differs from the original.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

data class TypeScriptGetElementTypeRequestArgs(
  override val file: String,
  val range: Range,
  override val projectFileName: String?,
  override val forceReturnType: Boolean = false
): TypeScriptGetElementTypeRequestArgsBase {

  override fun copyWithForceReturn(forceReturnType: Boolean): TypeScriptGetElementTypeRequestArgs =
    copy(forceReturnType = forceReturnType)
}
