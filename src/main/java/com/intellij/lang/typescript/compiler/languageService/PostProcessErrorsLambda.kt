package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.openapi.vfs.VirtualFile
import io.opentelemetry.api.trace.Span
import java.util.ArrayList

private class PostProcessErrorsLambda(
  private val service: TypeScriptServerServiceImpl,
  private val process: TypeScriptLanguageServiceQueueImpl,
  private val config: TypeScriptConfig?,
  private val force: ArrayList<JSAnnotationError>,
  private val file: VirtualFile) {
  /**
   * The span is not used; global errors from the config are appended straight into the mutable
   * force list.
   */
  suspend operator fun invoke(span: Span) {
    service.appendGlobalErrors(process, config, force, file)
  }
}
