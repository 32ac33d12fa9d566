/*
 * Common shape of element type request arguments. Callers can change forceReturnType through
 * copyWithForceReturn without knowing the concrete class.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject

interface TypeScriptGetElementTypeRequestArgsBase : JSLanguageServiceObject {
  val file: String
  val forceReturnType: Boolean
  val projectFileName: String?
  fun copyWithForceReturn(forceReturnType: Boolean): TypeScriptGetElementTypeRequestArgsBase
}
