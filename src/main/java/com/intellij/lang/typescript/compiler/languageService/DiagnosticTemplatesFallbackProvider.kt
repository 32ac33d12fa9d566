/*
 * Supplies diagnostic templates from diagnosticMessages.json in the folder given by
 * TypeScriptUtil, parsed by getCodeToTemplate and held in one application-wide cache.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.typescript.compiler.languageService.DiagnosticTemplatesMemoryCache.GetCriteria
import com.intellij.openapi.components.Service
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

@Service(Service.Level.APP)
internal class DiagnosticTemplatesFallbackProvider {
  private val myCache: DiagnosticTemplatesMemoryCache =
    DiagnosticTemplatesMemoryCache { DiagnosticTemplatesEnProvider.getCodeToTemplate(it) }

  @RequiresBackgroundThread
  fun getTemplates(getCriteria: GetCriteria): List<String> {
    // Nothing is downloaded, and the file's existence is not checked before the path is handed to
    // the cache.
    val diagnosticMessagesJson = TypeScriptUtil.getTypeScriptExternalFolderFile().toPath().resolve("diagnosticMessages.json")
    return myCache.getTemplates(diagnosticMessagesJson, getCriteria)
  }
}
