/*
 * Parses the text as a whole file in the language DialectDetector gives for the context element,
 * then takes the wanted element from the file's top level.
 */
package com.intellij.lang.javascript.psi.impl

import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSStatement
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiTreeUtil

/** PSI made from text, in the language of a context element. */
object JSPsiElementFactory {
  private fun file(text: String, context: PsiElement): PsiFile =
    PsiFileFactory.getInstance(context.project).createFileFromText(DialectDetector.languageOfElement(context), text)

  /**
   * Takes the first expression within the first top-level statement; `!!` throws a
   * NullPointerException when the text parses to no such statement or expression.
   */
  @JvmStatic
  fun createJSExpression(text: String, context: PsiElement): JSExpression =
    PsiTreeUtil.getChildOfType(PsiTreeUtil.getChildOfType(file(text, context), JSStatement::class.java), JSExpression::class.java)!!

  /**
   * Takes the first JSClass that is a direct child of the file, and throws likewise when there is
   * none.
   */
  @JvmStatic
  fun createJSClass(text: String, context: PsiElement): JSClass = PsiTreeUtil.getChildOfType(file(text, context), JSClass::class.java)!!
}
