/*
 * Runs the component usage search from outside the usual Find Usages flow, and holds the registry
 * switch that gates it. processComponentUsages looks up the registered
 * JSComponentCustomUsageSearcher and, when the element's containing file is a component, runs it
 * on that file with fresh usage options for the given scope.
 */
@file:JvmName("JSComponentCustomUsageSearcherKt")

package com.intellij.lang.javascript.findUsages

import com.intellij.find.findUsages.CustomUsageSearcher
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.lang.javascript.hints.JSComponentUsageProvider
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement
import com.intellij.psi.search.SearchRequestCollector
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.SearchSession
import com.intellij.usages.Usage
import com.intellij.util.Processor

fun processComponentUsages(element: PsiElement, scope: SearchScope, processor: Processor<in Usage>) {
  // Does nothing if the searcher extension is not registered.
  val usageSearcher = CustomUsageSearcher.EP_NAME.findExtension(JSComponentCustomUsageSearcher::class.java) ?: return
  val file = element.containingFile
  if (file != null && JSComponentUsageProvider.isComponent(file)) {
    val options = FindUsagesOptions(scope)
    // The fast-track collector gets its own session bound to the file.
    options.fastTrack = SearchRequestCollector(SearchSession(file))
    options.isUsages = true
    usageSearcher.processElementUsages(file, processor, options)
  }
}

/**
 * Checked by processElementUsages before any searching starts.
 */
fun isSearchForComponentUsagesEnabled(): Boolean {
  return Registry.`is`("js.search.for.component.usages")
}
