package com.intellij.lang.typescript.compiler.languageService

import com.intellij.openapi.vfs.VirtualFile
import io.opentelemetry.api.trace.Span

private class UpdateFilesAndGetAnnotationsLambda(
  private val service: TypeScriptServerServiceImpl,
  private val file: VirtualFile) {
  /**
   * The span is not used; this only runs beforeGetErrors for the file.
   */
  suspend operator fun invoke(span: Span) {
    service.beforeGetErrors(file)
  }
}
