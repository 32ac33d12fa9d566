/*
 * Decides whether to ask a running TypeScript language service for an element's type and, if so,
 * fetches it. getTypeFromService turns away JSDoc elements, maps completion copies back to their
 * originals and settles the evaluation location. It then finds the service and file under a
 * non-blocking read action and goes on only for LSP or compiler services that have type evaluation
 * enabled and support the file. Simple literals get a type computed locally: it is returned at
 * once outside unit tests, and in unit tests it is checked against the service's result.
 * isAnyEnabled reports whether any service evaluates types, logging each service's state once.
 */
package com.intellij.lang.typescript.tsc

import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression
import com.intellij.lang.javascript.psi.ecma6.JSDocDecoratedType
import com.intellij.lang.javascript.psi.ecma6.JSDocFunctionType
import com.intellij.lang.javascript.psi.ecma6.JSDocFunctionTypeParameter
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression
import com.intellij.lang.javascript.psi.ecma6.impl.jsdoc.JSDocSingleTypeImpl
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.psi.types.JSLiteralType
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.service.JSLanguageServiceProvider
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl
import com.intellij.lang.typescript.lsp.BaseLspTypeScriptService
import com.intellij.lang.typescript.resolve.TypeScriptCompilerEvaluationFacade
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parentOfTypes
import java.util.concurrent.atomic.AtomicBoolean

class TypeScriptCompilerEvaluationFacadeImpl(private val project: Project) : TypeScriptCompilerEvaluationFacade {
  /**
   * Set on the first isAnyEnabled call so the per-service state is logged once per facade;
   * compareAndSet stops concurrent first callers from both logging.
   */
  private val useTypesFromServerStateLogged = AtomicBoolean(false)

  override fun isAnyEnabled(): Boolean {
    val languageServices = JSLanguageServiceProvider.getLanguageServices(project)
    if (useTypesFromServerStateLogged.compareAndSet(false, true)) {
      for (languageService in languageServices) {
        if (languageService is TypeScriptService) {
          // A service whose class has no simple name is skipped only for logging; it still counts
          // in the result returned below.
          val name = languageService::class.simpleName ?: continue
          // The server implementation logs its state whether on or off, while other TypeScript
          // services log only when enabled.
          if (languageService is TypeScriptServerServiceImpl) {
            LOG.info("'Use types from server' option for $name state: ${languageService.isTypeEvaluationEnabled()}")
          }
          else if (languageService.isTypeEvaluationEnabled()) {
            LOG.info("'Use types from server' option for $name is enabled")

          }
        }
      }
    }

    return languageServices
      .filterIsInstance<TypeScriptService>()
      .any { it.isTypeEvaluationEnabled() }
  }

  override fun getTypeFromService(element: PsiElement): JSType? {
    if (!canAcceptElement(element)) return null

    val adjustedElement = CompletionUtil.getOriginalOrSelf(element)
    // Without a provided location the element itself is used; in unit test mode that case throws
    // instead, so tests must set a location.
    val evaluationLocation = JSTypeEvaluationLocationProvider.getTypeEvaluationLocation()?.let { CompletionUtil.getOriginalOrSelf(it) }
                             ?: run {
                               throwIfUnitTestMode(
                                 "Type evaluation location has not been provided. " +
                                 "Use JSTypeEvaluationLocationProvider.withTypeEvaluationLocation " +
                                 "to provide information about evaluation location."
                               )
                               adjustedElement
                             }

    val serviceAndFile = JSLanguageServiceUtil.nonBlockingReadActionWithTimeout {
      TypeScriptService.getForElement(adjustedElement, evaluationLocation)
    }
    // No service or file for this element and location means no type from here.
    if (serviceAndFile == null) return null

    val (virtualFile, service) = serviceAndFile

    // Only LSP-based and compiler-based services are queried; any other service kind gives null.
    if (service !is BaseLspTypeScriptService && service !is TypeScriptCompilerService) return null
    if (!service.isTypeEvaluationEnabled()) return null
    if (!service.supportsTypeEvaluation(virtualFile, adjustedElement)) return null

    // The tsconfig name comes from the evaluation location's file, the same location used above to
    // choose the service.
    val projectFileName = TypeScriptConfigUtil.getProjectFileName(evaluationLocation.containingFile)
    JSLanguageServiceUtil.assertServiceRequestAllowed()

    val typeInQuickCase = getQuickTypeOfElement(adjustedElement)
    // In unit test mode the quick type is not returned early, so the service is still queried and
    // both results are compared.
    val shouldCheckTypeInQuickCaseEquivalence = ApplicationManager.getApplication().isUnitTestMode

    if (typeInQuickCase != null && !shouldCheckTypeInQuickCaseEquivalence) {
      return typeInQuickCase
    }

    val rawTypeFromService = service.typeEvaluationSupport.getElementType(adjustedElement, virtualFile, projectFileName)
    // Checks the original `element`, not the completion original; a literal type from the service
    // is copied with widening allowed.
    val typeFromService = if (element is JSLiteralExpression && rawTypeFromService is JSLiteralType) {
      rawTypeFromService.copyWithAllowWidening(true)
    }
    else {
      rawTypeFromService
    }

    if (typeInQuickCase != null) {
      assert(shouldCheckTypeInQuickCaseEquivalence)

      if (!typeInQuickCase.isEquivalentTo(typeFromService, null)) {
        // A mismatch is reported only when the file has no parse error elements.
        if (!PsiTreeUtil.hasErrorElements(adjustedElement.containingFile)) {
          LOG.error("Types are not equivalent: $typeInQuickCase vs $typeFromService")
        }
      }
    }

    // With the fallback registry flag on, a missing service type gives null; otherwise it becomes
    // `any` from an empty TS source.
    if (typeFromService == null && Registry.`is`("typescript.compiler.evaluation.fallback")) {
      return null
    }

    return typeFromService ?: JSAnyType.get(JSTypeSource.EMPTY_TS)
  }

  /**
   * Local constant typing covers plain literals only: template strings, XML/JSX literals, regex
   * literals and literals directly under a reference-list member go to the service.
   */
  private fun getQuickTypeOfElement(element: PsiElement): JSType? =
    if (element is JSLiteralExpression
        && element !is JSStringTemplateExpression
        && element !is JSXmlLiteralExpression
        && !element.isRegExpLiteral
        && element.parent !is JSReferenceListMember) {
      JSTypeEvaluator.getTypeFromConstant(element)
    }
    else {
      null
    }

  private fun canAcceptElement(element: PsiElement): Boolean = !isFromJSDoc(element)

  @Suppress("KotlinConstantConditions")
  private fun isFromJSDoc(element: PsiElement): Boolean {
    return element.parentOfTypes(
      JSDocComment::class, JSDocFunctionType::class, JSDocFunctionTypeParameter::class,
      JSDocSingleTypeImpl::class, JSDocDecoratedType::class
    ) != null
  }

  /**
   * Tests fail hard on this condition, while production only logs a warning and carries on with
   * the fallback.
   */
  private fun throwIfUnitTestMode(message: String) {
    val error = IllegalStateException(message)
    if (ApplicationManager.getApplication().isUnitTestMode) throw error
    LOG.warn(error)
  }

  companion object {
    val LOG = Logger.getInstance(TypeScriptCompilerEvaluationFacadeImpl::class.java)
  }
}
