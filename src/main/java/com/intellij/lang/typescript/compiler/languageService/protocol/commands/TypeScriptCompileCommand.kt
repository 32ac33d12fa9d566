package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Compiles a file or a project and writes its output.
 */
class TypeScriptCompileCommand(args: TypeScriptCompileFileArgs)
  : TypeScriptCommandWithArguments<TypeScriptCompileFileArgs>("compile", args)
