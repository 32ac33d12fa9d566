package com.intellij.lang.javascript.formatter

import com.intellij.application.options.CodeStyle
import com.intellij.lang.javascript.DialectDetector
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.CommonCodeStyleSettings

/** The JavaScript options of a code style. */
class JSCodeStyleSettings {
  @JvmField var USE_SEMICOLON_AFTER_STATEMENT = true
  @JvmField var SPACE_BEFORE_CLASS_LBRACE = true
  @JvmField var OBJECT_TYPES_WRAP = false

  companion object {
    /**
     * Taken from the element's file, so settings for that file or its language apply.
     */
    @JvmStatic
    fun getSettings(element: PsiElement): JSCodeStyleSettings = CodeStyle.getSettings(element.containingFile).getCustomSettings(JSCodeStyleSettings::class.java)

    @JvmStatic
    fun getCommonSettings(element: PsiElement): CommonCodeStyleSettings =
      CodeStyle.getSettings(element.containingFile).getCommonSettings(DialectDetector.languageOfElement(element))

    /** The semicolon that ends a statement, or nothing when the style leaves it out. */
    @JvmStatic
    fun getSemicolon(element: PsiElement): String = if (getSettings(element).USE_SEMICOLON_AFTER_STATEMENT) ";" else ""
  }
}
