package com.intellij.lang.javascript.frameworks

import com.intellij.lang.LanguageExtension
import com.intellij.lang.javascript.highlighting.JSHighlightDescriptor
import com.intellij.psi.PsiElement

/** What a framework adds to the JavaScript support of a language, such as its own colours of symbols. */
interface JSFrameworkSpecificHandler {
  /** The colour of [resolve] where [place] refers to it, or null for the plain one. */
  fun buildHighlightForElement(resolve: PsiElement, place: PsiElement): JSHighlightDescriptor? = null

  companion object {
    /**
     * Handlers are registered per language under this name; a language without one keeps the
     * default null colours.
     */
    @JvmField
    val EP_NAME: LanguageExtension<JSFrameworkSpecificHandler> = LanguageExtension("JavaScript.frameworkSpecificHandler")
  }
}
