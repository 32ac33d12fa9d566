/*
 * Narrows only file membership; module and library answers come from the wrapped scope unchanged.
 */
package com.intellij.lang.typescript.resolve

import com.intellij.lang.javascript.config.graph.JSImportGraph
import com.intellij.lang.typescript.tsconfig.IntPredicate
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

/** A search scope narrowed to the files whose ids pass [idFilter]. */
class GlobalSearchScopeWithIdFilter(private val scope: GlobalSearchScope, private val idFilter: IntPredicate) : GlobalSearchScope() {
  /**
   * The id test comes first, so the wrapped scope is asked only about files whose id passes.
   */
  override fun contains(file: VirtualFile): Boolean = idFilter.contains(JSImportGraph.getFileId(file)) && scope.contains(file)

  override fun isSearchInModuleContent(aModule: Module): Boolean = scope.isSearchInModuleContent(aModule)

  override fun isSearchInLibraries(): Boolean = scope.isSearchInLibraries
}
