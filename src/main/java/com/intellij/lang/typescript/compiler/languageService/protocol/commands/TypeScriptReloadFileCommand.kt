package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil
import com.intellij.openapi.vfs.VirtualFile

/**
 * Makes the service read a file from disk again.
 */
class TypeScriptReloadFileCommand(val file: VirtualFile)
  : TypeScriptCommandWithArguments<TypeScriptReloadFileCommand.Args>("reload", false, Args(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file))) {
  /** The file and the file to read its text from, which is itself. */
  class Args(path: String) : TypeScriptFileObject() {
    /**
     * Initialized before the init block runs, so file gets the same path: the service reads the
     * file from itself.
     */
    val tmpfile: LocalFilePath? = LocalFilePath.create(path)

    init {
      file = tmpfile
    }
  }
}
