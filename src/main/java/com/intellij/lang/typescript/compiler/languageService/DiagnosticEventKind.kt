package com.intellij.lang.typescript.compiler.languageService

/**
 * The kinds of diagnostics the service sends for a file after a geterr request, one event each.
 */
enum class DiagnosticEventKind {
  SyntaxDiag,
  SemanticDiag,
  SuggestionDiag,
}
