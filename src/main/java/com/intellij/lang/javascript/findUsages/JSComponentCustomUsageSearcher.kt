/*
 * Searches for usages of a whole file that has a JSComponentUsageProvider, and reports each
 * reference once as a JSComponentUsage. processElementUsages builds a search scope from the user's
 * scope without the file itself, plus any scope the provider adds. It then calls
 * processFileReferences, which walks plain references to the file, hands each one to the
 * default-export processor and the import-type alias search, and runs the queued requests after
 * each hit. Direct hits and queued searches all feed one shared consumer, whose HashSet drops
 * repeated UsageInfo values. All of this runs inside a single read action.
 */
package com.intellij.lang.javascript.findUsages

import com.intellij.find.findUsages.CustomUsageSearcher
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.lang.ecmascript6.findUsages.ES6DefaultExportReferenceSearcher
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment
import com.intellij.lang.ecmascript6.psi.ES6ImportCall
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil
import com.intellij.lang.javascript.hints.JSComponentUsageProvider
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType
import com.intellij.lang.javascript.psi.impl.JSLiteralTextReference
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.impl.source.resolve.reference.impl.providers.PsiFileReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiSearchHelper
import com.intellij.psi.search.QuerySearchRequest
import com.intellij.psi.search.SearchRequestCollector
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.SearchSession
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.usageView.UsageInfo
import com.intellij.usages.Usage
import com.intellij.util.PairProcessor
import com.intellij.util.Processor

/**
 * Registered as a CustomUsageSearcher extension; processComponentUsages finds it by this class
 * through CustomUsageSearcher.EP_NAME.
 */
class JSComponentCustomUsageSearcher : CustomUsageSearcher() {
  override fun processElementUsages(element: PsiElement, processor: Processor<in Usage>, options: FindUsagesOptions) {
    runReadAction {
      // The search targets a whole module file, so nothing is reported when the registry flag is
      // off or the element is not a PsiFile.
      if (!isSearchForComponentUsagesEnabled() || element !is PsiFile) return@runReadAction
      // Files that have no usage provider are not searched.
      val usageProvider = JSComponentUsageProvider.forFile(element) ?: return@runReadAction
      // One set is shared by the direct pass and the queued requests, so a reference reached both
      // ways is reported once; matching relies on UsageInfo equality.
      val uniqueUsages = HashSet<UsageInfo>()
      // File-path references return true, so they are skipped without stopping the search. A
      // repeated reference also returns true. For a new reference, the outer processor's result
      // decides whether the search goes on.
      val consumer = Processor<PsiReference> { reference ->
        if (reference is PsiFileReference) return@Processor true
        val usageInfo = UsageInfo(reference)
        if (uniqueUsages.add(usageInfo)) processor.process(JSComponentUsage(usageInfo))
        else true
      }
      // This collector receives the requests queued during processFileReferences; processRequests
      // runs whatever is left at the end.
      val collector = SearchRequestCollector(SearchSession(element))
      val globalScope = buildGlobalSearchScope(options.searchScope, element, usageProvider)
      // The false argument is ignoreAccessScope, so access-scope limits still apply; the same
      // collector serves as the optimizer for every queued search.
      val queryParameters = ReferencesSearch.SearchParameters(element, globalScope, false, collector)
      processFileReferences(queryParameters, consumer)
      // Must come after processFileReferences, which adds requests to the collector.
      PsiSearchHelper.getInstance(element.project).processRequests(collector, consumer)
    }
  }

  /**
   * Runs a plain reference search for the file in scopeDeterminedByUser, which is the scope built
   * above without the file. For each hit, the default-export processor and the import-type alias
   * search may queue more requests, and these are run before moving on.
   */
  private fun processFileReferences(queryParameters: ReferencesSearch.SearchParameters,
                                    consumer: Processor<in PsiReference>) {
    val project = queryParameters.elementToSearch.project
    val psiSearchHelper = PsiSearchHelper.getInstance(project)
    // Handles each reference with regard to the file's default export and reports to the same
    // consumer; a false result from it ends the walk.
    val defaultExportReferenceProcessor = ES6DefaultExportReferenceSearcher.FileReferenceProcessor(queryParameters.elementToSearch,
                                                                                                   queryParameters,
                                                                                                   queryParameters.scopeDeterminedByUser,
                                                                                                   consumer)

    ReferencesSearch.search(queryParameters.elementToSearch, queryParameters.scopeDeterminedByUser, false)
      .forEach(Processor { reference ->
        ProgressManager.checkCanceled()
        // Even when stopping, the requests already queued are run first, so the ones this
        // reference added are not dropped.
        if (!defaultExportReferenceProcessor.process(reference, queryParameters.optimizer)) {
          psiSearchHelper.processRequests(queryParameters.optimizer, consumer)
          return@Processor false
        }
        // Also follows references that are the string of an import type, which may report an alias
        // and queue a search for it.
        processImportCallReference(queryParameters, consumer, reference)
        psiSearchHelper.processRequests(queryParameters.optimizer, consumer)
        return@Processor true
      })
  }

  /**
   * When the reference is the module string of an import type bound to a type alias, this reports
   * the alias name itself as a reference to the file. It then queues a search for references to
   * the alias in the effective scope, and each one found is passed straight to the processor.
   */
  private fun processImportCallReference(queryParameters: ReferencesSearch.SearchParameters,
                                         processor: Processor<in PsiReference>,
                                         reference: PsiReference) {
    val elementToSearch = queryParameters.elementToSearch
    // Any reference that is not such an import type is ignored.
    val alias = getAliasForImportType(reference, elementToSearch) ?: return
    addExplicitReference(queryParameters, processor, alias)
    val optimizer = queryParameters.optimizer
    // The search is only queued here, with a new collector on the optimizer's session; it runs
    // when the optimizer's requests are processed.
    optimizer.searchQuery(QuerySearchRequest(ReferencesSearch.search(alias, queryParameters.effectiveSearchScope),
                                             SearchRequestCollector(queryParameters.optimizer.searchSession),
                                             false,
                                             PairProcessor<PsiReference, SearchRequestCollector> { ref, _ -> processor.process(ref) }))
  }

  // Finds the alias declared as `type Alias = import("...")["..."]` whose string key resolves to the searched module
  private fun getAliasForImportType(reference: PsiReference, target: PsiElement): PsiNameIdentifierOwner? {
    // Walks up from the string literal: it must sit in an import call, inside a single type,
    // inside an indexed access type that counts as an import reference, whose context is the named
    // alias. Any other shape gives null.
    val element = reference.element as? JSLiteralExpression ?: return null
    val call = element.context as? ES6ImportCall ?: return null
    val singleType = call.context as? TypeScriptSingleType ?: return null
    val indexedAccessType = (singleType.context as? TypeScriptIndexedAccessType)
                              ?.takeIf { JSStubBasedPsiTreeUtil.isImportReference(it) }
                            ?: return null
    val alias = indexedAccessType.context as? PsiNameIdentifierOwner ?: return null
    // The bracketed key must be a string literal type whose expression carries a
    // JSLiteralTextReference.
    val literalReference = indexedAccessType.parameterTypeElement
                             ?.let { it as? TypeScriptStringLiteralType }
                             ?.let { it.expression }
                             ?.let { it.reference }
                             ?.let { it as? JSLiteralTextReference }
                           ?: return null
    val literalResolveResults = literalReference.multiResolve(false)
    // A too-many-candidates result is treated as no match, so the alias is not reported.
    if (JSResolveResult.isTooManyCandidatesResult(literalResolveResults)) return null
    // At least one resolved element must belong to the searched module, as judged by
    // isResolvedToModule.
    if (literalResolveResults
        .asSequence()
        .mapNotNull { it.element }
        .none { maybeComponentModule -> isResolvedToModule(maybeComponentModule, target) }) return null
    return alias
  }

  /**
   * If the target is not a file, only identity counts. If it is a file, any element that is an
   * export scope matches, and so does a default-export assignment whose export scope is an
   * external module.
   */
  private fun isResolvedToModule(element: PsiElement, target: PsiElement): Boolean {
    if (element == target) return true
    if (target !is PsiFile) return false
    if (ES6PsiUtil.isExportScope(element)) return true
    if (element is ES6ExportDefaultAssignment && ES6PsiUtil.isExternalModule(ES6PsiUtil.getExportScope(element))) return true
    return false
  }

  /**
   * Removes the file itself from the user's scope so that references inside it are not reported,
   * then adds the provider's extra scope if there is one. Because the union comes after the
   * removal, an extra scope that includes the file brings it back.
   */
  private fun buildGlobalSearchScope(scope: SearchScope, file: PsiFile, usageProvider: JSComponentUsageProvider): SearchScope {
    val globalScope = scope
      .intersectWith(GlobalSearchScope.notScope(GlobalSearchScope.fileScope(file)))

    val customSearchScope = usageProvider.contributeSearchScope(file)
    return if (customSearchScope == null) globalScope else globalScope.union(customSearchScope)
  }

  /**
   * Aliases that have no name identifier are skipped.
   */
  private fun addExplicitReference(queryParameters: ReferencesSearch.SearchParameters,
                                   consumer: Processor<in PsiReference>,
                                   nameIdentifierOwner: PsiNameIdentifierOwner) {
    val identifier = nameIdentifierOwner.nameIdentifier ?: return
    addExplicitReference(queryParameters, consumer, identifier, nameIdentifierOwner)
  }

  /**
   * Reports an immediate reference that spans the alias name and resolves to the searched file;
   * when renamed, it renames the alias declaration through setName.
   */
  private fun addExplicitReference(queryParameters: ReferencesSearch.SearchParameters,
                                   consumer: Processor<in PsiReference>,
                                   nameIdentifier: PsiElement,
                                   parent: PsiNamedElement) {
    val nameRange = getRangeInParentElement(parent, nameIdentifier)
    consumer.process(object : PsiReferenceBase.Immediate<PsiElement>(parent,
                                                                     nameRange,
                                                                     queryParameters.elementToSearch) {
      override fun handleElementRename(newElementName: String): PsiElement {
        return parent.setName(newElementName)
      }
    })
  }

  /**
   * PsiReference ranges are relative to their element. For example, an identifier at 120..125 in a
   * parent that starts at 100 gives 20..25.
   */
  private fun getRangeInParentElement(parent: PsiElement, nameIdentifier: PsiElement): TextRange {
    val nameIdentifierRange = nameIdentifier.textRange
    val parentTextRange = parent.textRange
    return nameIdentifierRange.shiftRight(-parentTextRange.startOffset)
  }
}
