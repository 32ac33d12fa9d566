package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Asks for the type of the element in a range of a file, as the service type checker sees it.
 */
class TypeScriptGetElementTypeCommand(args: TypeScriptGetElementTypeRequestArgsBase)
  : TypeScriptCommandWithArguments<TypeScriptGetElementTypeRequestArgsBase>("ideGetElementType", args)

/**
 * Asks for the type of a symbol the service sent before.
 */
class TypeScriptGetSymbolTypeCommand(args: TypeScriptGetSymbolTypeRequestArgs)
  : TypeScriptCommandWithArguments<TypeScriptGetSymbolTypeRequestArgs>("ideGetSymbolType", args)

/**
 * Asks for the properties of a type the service sent before.
 */
class TypeScriptGetTypePropertiesCommand(args: TypeScriptGetTypePropertiesRequestArgs)
  : TypeScriptCommandWithArguments<TypeScriptGetTypePropertiesRequestArgs>("ideGetTypeProperties", args)
