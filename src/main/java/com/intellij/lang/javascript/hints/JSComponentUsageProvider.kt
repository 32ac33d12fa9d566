package com.intellij.lang.javascript.hints

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile
import com.intellij.psi.search.SearchScope

/** Tells which files are components of a framework, whose usages are searched as a whole. */
interface JSComponentUsageProvider {
  fun isComponentFile(file: PsiFile): Boolean

  /** More files to search the component's usages in, beyond the user's scope. */
  fun contributeSearchScope(file: PsiFile): SearchScope? = null

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JSComponentUsageProvider> = ExtensionPointName.create("JavaScript.componentUsageProvider")

    @JvmStatic
    fun forFile(file: PsiFile): JSComponentUsageProvider? = EP_NAME.extensionList.firstOrNull { it.isComponentFile(file) }

    @JvmStatic
    fun isComponent(file: PsiFile): Boolean = forFile(file) != null
  }
}
