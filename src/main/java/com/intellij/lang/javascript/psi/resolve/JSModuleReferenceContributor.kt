package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider

/** Gives the references of a module path in an import, and the extra names a file can be imported by. */
interface JSModuleReferenceContributor {
  fun isApplicable(host: PsiElement): Boolean

  fun getAllReferences(unquotedRefText: String, host: PsiElement, offset: Int, provider: PsiReferenceProvider?): Array<PsiReference>

  fun getDefaultWeight(): Int

  fun getAdditionalDescriptors(configuration: JSImportPathConfiguration, baseDescriptor: JSImportDescriptor): List<JSImportDescriptor>

  /** What the references depend on, for caching them; none by default. */
  fun getDependencies(unquoted: String, host: PsiElement): Collection<*> = emptyList<Any>()

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JSModuleReferenceContributor> = ExtensionPointName.create("JavaScript.moduleReferenceContributor")
  }
}
