package com.intellij.lang.typescript.resolve

import com.intellij.lang.javascript.psi.JSType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

/** Adjusts a type the TypeScript service gives; null drops it for the IDE's own evaluation. */
interface TypeScriptCompilerTypePatcher {
  /**
   * Returning null makes the IDE compute the type itself instead of using the server's.
   */
  fun adjustTypeFromServer(type: JSType, element: PsiElement): JSType?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<TypeScriptCompilerTypePatcher> = ExtensionPointName("JavaScript.typeScriptCompilerTypePatcher")
  }
}
