package com.intellij.lang.javascript.names

import com.intellij.lang.LanguageNamesValidation
import com.intellij.psi.PsiFile

/** Names for declarations, taken from what they stand for. */
object JSNameSuggestionsUtil {
  @JvmStatic
  fun fileNameToElementName(context: PsiFile, file: PsiFile): String? = fileNameToElementName(context, file.name)

  /** The file name without its extensions, in camel case ("my-button.jsx" gives "myButton"); null if no name. */
  @JvmStatic
  fun fileNameToElementName(context: PsiFile, fileName: String): String? {
    val words = fileName.substringBefore('.').split('-', '_', ' ').filter { it.isNotEmpty() }
    val name = words.mapIndexed { i, word -> if (i == 0) word else word.replaceFirstChar(Char::uppercaseChar) }.joinToString("")
    return name.takeIf { LanguageNamesValidation.isIdentifier(context.language, it, context.project) }
  }
}
