package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Asks for the quick info at a position.
 */
class QuickInfoCommand(args: TypeScriptFileLocationRequestArgs)
  : TypeScriptCommandWithArguments<TypeScriptFileLocationRequestArgs>("quickinfo", args)
