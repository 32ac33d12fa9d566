/*
 * Fetches TypeScript quick info for a PSI element from the language service and returns its
 * display string, its parsed form or its documentation text. All three public methods go through
 * requestServiceQuickInfo. That method keeps one pending future and the normalized element it was
 * requested for, in two mutable fields. A later call for the same element waits on that future
 * again instead of sending a new request. A call for a different element drops the stored future
 * and issues a fresh request.
 */
package com.intellij.lang.typescript.documentation

import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptQuickInfoResponse
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiElement
import java.util.concurrent.Future

class TypeScriptServiceQuickInfoFetcher {
  /**
   * It displays only quick info result. Does not parse documentation.
   */
  fun getServiceResult(element: PsiElement): String? {
    return requestServiceQuickInfo(element)?.displayString
  }

  fun getParsedServiceInfo(element: PsiElement): TypeScriptServiceQuickInfoParser.ParsedInfo? {
    return getServiceResult(element)?.let { TypeScriptServiceQuickInfoParser.parseServiceTextAsInfo(it) }
  }

  fun getServiceDocumentation(element: PsiElement): String? {
    return requestServiceQuickInfo(element)?.documentation
  }

  private var requestElement: PsiElement? = null
  private var future: Future<TypeScriptQuickInfoResponse?>? = null

  private fun requestServiceQuickInfo(psiElement: PsiElement): TypeScriptQuickInfoResponse? {
    // Returns null on the dispatch thread, so the blocking wait below is never entered there.
    if (ApplicationManager.getApplication().isDispatchThread()) {
      return null
    }

    // The cache is keyed by the normalized identifier, so two raw elements that adjust to the same
    // identifier share one request.
    val element = normalizeElement(psiElement)

    //fixme race conditions are possible
    if (future != null) {
      // For another element the cache is cleared and the method recurses once; on that pass future
      // is null, so the else branch sends the new request.
      return if (element != requestElement) {
        requestElement = null
        future = null
        requestServiceQuickInfo(psiElement)
      }
      else {
        // Same element: waits on the stored future again rather than asking the service a second
        // time.
        JSLanguageServiceUtil.awaitFuture<TypeScriptQuickInfoResponse?>(future!!, 500)
      }
    }
    else {
      // If there is no service for the element, or the service gives no future, the result is null
      // and the cache stays empty.
      val fileAndService = TypeScriptService.getForElement(element) ?: return null
      val responseFuture = fileAndService.service.getQuickInfoAt(element, fileAndService.file) ?: return null
      // The future is stored before waiting, so a later call for the same element can wait on it
      // again even if this wait returns without a result.
      requestElement = element
      future = responseFuture
      return JSLanguageServiceUtil.awaitFuture<TypeScriptQuickInfoResponse?>(responseFuture, 500)
    }
  }

  private fun normalizeElement(element: PsiElement): PsiElement {
    return TypeScriptCompilerService.adjustIntoIdentifier(element)
  }
}
