package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response

/**
 * The service status: its version, and whether it compiles a whole project in one request.
 */
class TypeScriptStatusResponse(val body: Body?) {
  /**
   * compileOverride true: one compile request covers a whole project.
   */
  class Body(val version: String?, val compileOverride: Boolean)
}
