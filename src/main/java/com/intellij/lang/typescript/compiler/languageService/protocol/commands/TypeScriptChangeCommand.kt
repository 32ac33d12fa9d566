package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Changes the text of an open file in the service.
 */
class TypeScriptChangeCommand(args: TypeScriptChangeRequestArgs)
  : TypeScriptCommandWithArguments<TypeScriptChangeRequestArgs>("change", false, args)
