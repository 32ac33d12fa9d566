package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response

/**
 * Where the symbol at a position is defined.
 */
class TypeScriptDefinitionAndBoundSpanResponse(val body: Body?) {
  /**
   * definitions may be null as well as empty; both mean nothing was found.
   */
  class Body(val definitions: Array<TypeScriptResponseCommon.FileSpan>?)
}
