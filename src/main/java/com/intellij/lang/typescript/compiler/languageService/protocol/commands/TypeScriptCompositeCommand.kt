package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand

/**
 * Commands sent to the service as one request.
 */
class TypeScriptCompositeCommand(val nestedCommands: List<JSLanguageServiceCommand>) : JSLanguageServiceCommand {
  /**
   * The same name for every composite; what runs is given by nestedCommands.
   */
  override val command: String
    get() = "ideCompositeCommand"
}
