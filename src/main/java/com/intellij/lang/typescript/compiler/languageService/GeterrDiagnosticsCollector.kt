package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.openapi.editor.Document
import kotlinx.coroutines.channels.Channel
import java.util.EnumMap

private class GeterrDiagnosticsCollector(
  private val channel: Channel<TypeScriptServerServiceImpl.ReceivedDiagnosticInfo>,
  private val document: Document,
  private val timestampOnRequest: Long
) {
  suspend operator fun invoke(): List<JSAnnotationError>? {
    val kindToErrors = EnumMap<DiagnosticEventKind, List<JSAnnotationError>>(DiagnosticEventKind::class.java)
    for (info in channel) {
      // A document edit after the request makes these diagnostics stale, so the whole result is
      // dropped and null returned.
      if (document.modificationStamp > timestampOnRequest) {
        return null
      }

      // A repeated kind replaces its earlier list rather than adding to it.
      kindToErrors[info.kind] = info.errors
      // every diagnostic kind has arrived
      if (kindToErrors.size == DiagnosticEventKind.entries.size) {
        break
      }
    }
    // If the channel closes before every kind arrives, the kinds received so far are still
    // returned.
    return kindToErrors.values.flatten()
  }
}
