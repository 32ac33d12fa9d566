package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response

import com.intellij.lang.javascript.service.protocol.LocalFilePath

/**
 * Diagnostics of files.
 */
class TypeScriptDiagnosticsResponse(val infos: Array<FileDiagnostics>?) {
  /**
   * Every field is nullable, so readers check each one before use.
   */
  class FileDiagnostics(val file: LocalFilePath?, val diagnostics: Array<DiagnosticsResponseDiagnostics>?)

  /** One diagnostic: its range, text, code, category ("error", "warning", "suggestion", "message") and source. */
  class DiagnosticsResponseDiagnostics(
    val start: TypeScriptResponseCommon.Location?,
    val end: TypeScriptResponseCommon.Location?,
    val text: String?,
    val code: Int?,
    val category: String?,
    val source: String?,
  )
}
