/*
 * Recognises CommonJS export targets by comparing their text, not by resolving names.
 */
package com.intellij.lang.javascript.frameworks.commonjs

import com.intellij.lang.javascript.psi.JSDefinitionExpression
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl
import com.intellij.psi.PsiElement

/** CommonJS modules: what they export through `exports` and `module.exports`. */
object CommonJSUtil {
  /**
   * A null namespace gives null text, which matches neither name, so the result is false.
   */
  @JvmStatic
  fun isExportNamespace(namespace: JSQualifiedNameImpl?): Boolean = namespace?.toString().let { it == "exports" || it == "module.exports" }

  @JvmStatic
  fun isModuleExportsAssigmentTarget(element: PsiElement): Boolean = element is JSDefinitionExpression && element.text == "module.exports"
}
