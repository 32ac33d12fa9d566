package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Asks for the completion at a position.
 */
class TypeScriptCompletionsCommand(args: TypeScriptCompletionsRequestArgs)
  : TypeScriptCommandWithArguments<TypeScriptCompletionsRequestArgs>("completions", args)
