package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.openapi.vfs.VirtualFile

/**
 * Closes a file in the service, which reads it from disk again from then on.
 */
class TypeScriptCloseEditorCommand(args: TypeScriptFileObject, val file: VirtualFile)
  : TypeScriptCommandWithArguments<TypeScriptFileObject>("close", false, args)
