package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Asks for the signatures of the call at a position.
 */
class TypeScriptSignatureHelpCommand(args: TypeScriptFileLocationRequestArgs)
  : TypeScriptCommandWithArguments<TypeScriptFileLocationRequestArgs>("signatureHelp", args)
