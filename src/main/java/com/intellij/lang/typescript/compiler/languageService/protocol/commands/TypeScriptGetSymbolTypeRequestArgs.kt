package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject

/**
 * Asks for the type of a symbol the service sent before, known by its id in a type checker of a project.
 */
data class TypeScriptGetSymbolTypeRequestArgs(val ideProjectId: Int, val ideTypeCheckerId: Int, val requestUri: String, val symbolId: Int)
  : JSLanguageServiceObject
