/*
 * Wraps the details the service returned for one completion entry as a
 * TypeScriptService.CompletionEntry, whose name is the name in those details.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptCompletionResponse
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

/**
 * A completion entry the service gave at an offset of a file.
 */
class TypeScriptServerServiceCompletionEntry(
  service: TypeScriptCompilerService,
  file: VirtualFile,
  document: Document,
  offset: Int,
  val entry: TypeScriptCompletionResponse.CompletionEntryDetails,
) : TypeScriptService.CompletionEntry {
  override val name: String
    get() = entry.name
}
