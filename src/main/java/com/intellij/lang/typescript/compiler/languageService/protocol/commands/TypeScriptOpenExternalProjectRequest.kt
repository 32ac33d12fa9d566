package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject

/**
 * Opens the project of a config whose name the service does not take as a tsconfig by itself.
 */
class TypeScriptOpenExternalProjectRequest(projectFileName: String)
  : TypeScriptCommandWithArguments<TypeScriptOpenExternalProjectRequest.Args>("openExternalProject", Args(projectFileName)) {
  /**
   * A data class: the open and close requests for one name carry equal arguments.
   */
  data class Args(val projectFileName: String) : JSLanguageServiceObject
}
