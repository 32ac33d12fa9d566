package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSFileHighlightingInfo
import com.intellij.lang.javascript.service.normalizedNameAndPath
import com.intellij.lang.javascript.service.withServiceTraceSpan
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.psi.PsiFile
import io.opentelemetry.api.trace.Span

private class HighlightSuspendingLambda(private val file: PsiFile, private val service: TypeScriptServerServiceImpl) {
  suspend operator fun invoke(span: Span): List<JSAnnotationError>? {
    // A file with no virtual file, or no normalized path, cannot be sent to the service, so null
    // is returned.
    val vFile = file.virtualFile ?: return null
    val path = normalizedNameAndPath(vFile) ?: return null

    // Saving changed configs triggers a fresh pass, so this one returns null instead of
    // highlighting against old config.
    if (TypeScriptLanguageServiceUtil.saveChangedConfigs(file)) return null

    val context = service.createUpdateContext(file.virtualFile)

    val config = service.withServiceTraceSpan("getConfig") {
      TypeScriptConfigUtil.getConfigForFile(service.myProject, vFile)
    }
    val info = JSFileHighlightingInfo(file.virtualFile, context)
    // Null here means no annotations, and post-processing is skipped.
    val list = service.updateFilesAndGetAnnotations(file, vFile, path, info, config) ?: return null
    // Errors are post-processed against the same config that was used to fetch them.
    return service.postProcessErrors(file, vFile, path, list, config)
  }
}
