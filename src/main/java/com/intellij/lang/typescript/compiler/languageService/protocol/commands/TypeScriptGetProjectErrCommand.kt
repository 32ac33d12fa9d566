package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.LocalFilePath

/**
 * Asks for the diagnostics of every file of the project of a file, sent as events.
 */
class TypeScriptGetProjectErrCommand(path: String)
  : TypeScriptCommandWithArguments<TypeScriptGetProjectErrCommand.Args>("geterrForProject", false, Args(path)) {
  class Args(path: String) : TypeScriptFileObject() {
    /**
     * A field, so that it is sent with the arguments; it is always 0.
     */
    @Suppress("unused") // read by the service
    val delay: Int = 0

    init {
      // Set here because TypeScriptFileObject has no constructor that takes the file.
      file = LocalFilePath.create(path)
    }
  }
}
