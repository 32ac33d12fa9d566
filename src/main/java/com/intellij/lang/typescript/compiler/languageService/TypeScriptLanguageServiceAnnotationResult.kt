/*
 * Turns a tsserver diagnostic into an annotation result: buildAnnotation maps the category to a
 * severity, prefixes the text with the TS code and converts 1-based positions to 0-based ones.
 * Equality adds code, category and source to the base class's fields.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse
import com.intellij.openapi.project.Project

/**
 * An error of the TypeScript service, with its code (-1 when it has none), its category ("error", "warning",
 * "suggestion", "message") and its source (a plug-in of the service such as "tslint", or null for the compiler).
 */
class TypeScriptLanguageServiceAnnotationResult(
  description: String,
  path: String?,
  line: Int = -1,
  column: Int = -1,
  endLine: Int = -1,
  endColumn: Int = -1,
  severity: HighlightSeverity = HighlightSeverity.ERROR,
  val errorCode: Int = -1,
  val category: String? = null,
  val source: String? = null,
) : JSLanguageServiceAnnotationResult(description, path, line, column, endLine, endColumn, severity) {

  override fun equals(other: Any?): Boolean =
    super.equals(other) && other is TypeScriptLanguageServiceAnnotationResult && errorCode == other.errorCode &&
    category == other.category && source == other.source

  /**
   * Only errorCode is added to the hash. Category and source are left out, which still gives equal
   * objects equal hashes.
   */
  override fun hashCode(): Int = super.hashCode() * 31 + errorCode

  companion object {
    @JvmStatic
    fun buildAnnotation(project: Project,
                        fileName: String?,
                        diagnostic: TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics,
                        languageServiceInfo: LanguageServiceInfo?): TypeScriptLanguageServiceAnnotationResult {
      val text = diagnostic.text ?: ""
      // Any other category, including null and "error", maps to ERROR.
      val severity = when (diagnostic.category) {
        "warning" -> HighlightSeverity.WARNING
        "suggestion" -> HighlightSeverity.WEAK_WARNING
        "message" -> HighlightSeverity.INFORMATION
        else -> HighlightSeverity.ERROR
      }
      // tsserver positions are 1-based
      val start = diagnostic.start
      val end = diagnostic.end ?: start
      // A missing start gives 0 - 1 = -1, the constructor's value for an unknown position. Code
      // 2322 with text "x" becomes "TS2322: x".
      return TypeScriptLanguageServiceAnnotationResult(
        if (diagnostic.code != null) "TS${diagnostic.code}: $text" else text,
        fileName,
        (start?.line ?: 0) - 1, (start?.offset ?: 0) - 1,
        (end?.line ?: 0) - 1, (end?.offset ?: 0) - 1,
        severity, diagnostic.code ?: -1, diagnostic.category, diagnostic.source)
    }
  }
}
