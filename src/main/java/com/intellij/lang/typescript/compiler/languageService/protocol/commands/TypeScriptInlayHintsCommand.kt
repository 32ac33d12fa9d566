package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Asks for the inlay hints of a range of a file.
 */
class TypeScriptInlayHintsCommand(args: TypeScriptInlayHintsRequestArgs)
  : TypeScriptCommandWithArguments<TypeScriptInlayHintsRequestArgs>("provideInlayHints", args)
