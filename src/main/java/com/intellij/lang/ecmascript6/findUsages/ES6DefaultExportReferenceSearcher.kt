package com.intellij.lang.ecmascript6.findUsages

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.search.QuerySearchRequest
import com.intellij.psi.search.SearchRequestCollector
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.PairProcessor
import com.intellij.util.Processor

/** Finds the usages of a module's default export through the names its imports give it. */
object ES6DefaultExportReferenceSearcher {
  /**
   * Takes the references to a module: for each import of it that names its default export, reports the name as a
   * reference to the module and queues the search of the name's references in the scope.
   */
  class FileReferenceProcessor(private val target: PsiElement, private val parameters: ReferencesSearch.SearchParameters,
                               private val scope: SearchScope, private val consumer: Processor<in PsiReference>) {
    /**
     * Returns false only when the consumer asks to stop, which ends the whole search. Every
     * skipped reference returns true so the search goes on.
     */
    fun process(reference: PsiReference, collector: SearchRequestCollector): Boolean {
      // References outside an import declaration are skipped.
      val declaration = PsiTreeUtil.getParentOfType(reference.element, ES6ImportDeclaration::class.java) ?: return true
      // Only the first binding outside braces is taken. An import with only braces has none and is
      // skipped.
      val binding = declaration.children.firstNotNullOfOrNull { it as? ES6ImportedBinding } ?: return true
      val identifier = binding.nameIdentifier ?: return true
      // The range is relative to the binding. For example, a binding at offset 7 whose name spans
      // 7..10 gives 0..3.
      if (!consumer.process(PsiReferenceBase.Immediate(binding, identifier.textRange.shiftRight(-binding.textRange.startOffset), target))) return false
      // The references found for the local name go to the same consumer, as references to the
      // module.
      collector.searchQuery(QuerySearchRequest(ReferencesSearch.search(binding, scope), collector, false,
                                               PairProcessor<PsiReference, SearchRequestCollector> { ref, _ -> consumer.process(ref) }))
      return true
    }
  }
}
