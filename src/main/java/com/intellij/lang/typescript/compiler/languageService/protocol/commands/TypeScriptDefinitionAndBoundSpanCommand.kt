package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Asks for the definitions of the symbol at a position.
 */
class TypeScriptDefinitionAndBoundSpanCommand(args: TypeScriptFileLocationRequestArgs)
  : TypeScriptCommandWithArguments<TypeScriptFileLocationRequestArgs>("definitionAndBoundSpan", args)
