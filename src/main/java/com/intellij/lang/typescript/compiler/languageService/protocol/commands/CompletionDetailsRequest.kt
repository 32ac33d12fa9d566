package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Asks for the details of completion entries at a position.
 */
class CompletionDetailsRequest(names: List<String>)
  : TypeScriptCommandWithArguments<CompletionDetailsRequestArgs>("completionEntryDetails", CompletionDetailsRequestArgs().also {
  /**
   * The file and position are left for the caller to set.
   */
  it.entryNames = names.toTypedArray()
})
