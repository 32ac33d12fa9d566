package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject

/**
 * Asks for the properties of a type the service sent before, known by its id in a type checker of a project.
 */
data class TypeScriptGetTypePropertiesRequestArgs(val ideProjectId: Int, val ideTypeCheckerId: Int, val requestUri: String, val typeId: Int)
  : JSLanguageServiceObject
