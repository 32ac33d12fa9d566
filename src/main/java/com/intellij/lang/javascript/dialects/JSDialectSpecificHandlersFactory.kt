package com.intellij.lang.javascript.dialects

import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.psi.PsiElement

/** What differs between the dialects of JavaScript, found for an element by its language. */
open class JSDialectSpecificHandlersFactory {
  /** Whether null and undefined are kept apart from other types where [context] is. */
  open fun strictNullChecks(context: PsiElement): Boolean = false

  companion object {
    private val JAVASCRIPT = JSDialectSpecificHandlersFactory()

    /** TypeScript's: its config decides. */
    private val TYPESCRIPT = object : JSDialectSpecificHandlersFactory() {
      // False when the file has no config, or its config leaves strictNullChecks off.
      override fun strictNullChecks(context: PsiElement): Boolean =
        TypeScriptConfigUtil.getConfigForPsiFile(context.containingFile)?.strictNullChecks() == true
    }

    /**
     * TypeScript and every dialect built on it get the handlers driven by the config; all others
     * get the plain JavaScript ones.
     */
    @JvmStatic
    fun forElement(element: PsiElement): JSDialectSpecificHandlersFactory =
      if (element.language.isKindOf(JavaScriptSupportLoader.TYPESCRIPT)) TYPESCRIPT else JAVASCRIPT
  }
}
