package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response

/**
 * The project of a file: its config and, when asked for, its files.
 */
class TypeScriptProjectInfoResponse(val body: Body?) {
  /**
   * fileNames is null unless needFileNameList was set in the request.
   */
  class Body(val configFileName: String?, val fileNames: Array<String>?)
}
