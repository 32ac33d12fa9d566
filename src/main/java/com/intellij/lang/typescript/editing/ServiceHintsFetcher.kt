package com.intellij.lang.typescript.editing

import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintItem
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope

internal class ServiceHintsFetcher(
  private val service: TypeScriptServiceInlayHintsService,
  private val psiFile: PsiFile,
  private val textRange: TextRange,
) {
  suspend operator fun invoke(scope: CoroutineScope): Array<InlayHintItem>? {
    // Null when no TypeScript service handles this file, which callers must treat as no hints.
    val typeScriptService = TypeScriptService.getForFile(service.project, psiFile.virtualFile) ?: return null
    return typeScriptService.getInlayHints(psiFile, textRange)
  }
}
