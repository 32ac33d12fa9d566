package com.intellij.lang.typescript.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object TypeScriptPsiUtil {
  /** The largest element that covers exactly the range, else the smallest that holds it. */
  @JvmStatic
  fun getPsiElementByRange(file: PsiFile, range: TextRange): PsiElement? {
    var element = file.findElementAt(range.startOffset) ?: return null
    while (!element.textRange.contains(range)) element = element.parent ?: return element
    while (true) {
      val parent = element.parent
      if (parent == null || parent is PsiFile || parent.textRange != element.textRange) return element
      element = parent
    }
  }
}
