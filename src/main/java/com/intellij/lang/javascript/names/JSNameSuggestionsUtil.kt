package com.intellij.lang.javascript.names

import com.intellij.lang.LanguageNamesValidation
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Names suggested for declarations, taken from what they stand for. */
object JSNameSuggestionsUtil {
  /** Whether a name can be suggested at the place: its file's name, up to the first dot, is an identifier. */
  @JvmStatic
  fun isSmartNameAvailable(place: PsiElement?): Boolean {
    // "my.component.ts" gives "my".
    val name = place?.containingFile?.name?.substringBefore('.') ?: return false
    // Java identifier rules apply. A file name starting with a dot, such as ".eslintrc", gives ""
    // and fails.
    return name.isNotEmpty() && Character.isJavaIdentifierStart(name[0]) && name.all(Character::isJavaIdentifierPart)
  }

  @JvmStatic
  fun fileNameToElementName(context: PsiFile, file: PsiFile): String? = fileNameToElementName(context, file.name)

  /** The file name without its extensions, in camel case ("my-button.jsx" gives "myButton"); null if no name. */
  @JvmStatic
  fun fileNameToElementName(context: PsiFile, fileName: String): String? {
    // Only the part before the first dot counts: "my-button.test.jsx" gives "my-button". Empty
    // words from "a--b" are dropped.
    val words = fileName.substringBefore('.').split('-', '_', ' ').filter { it.isNotEmpty() }
    // The first word is kept as it is: "My-button" gives "MyButton".
    val name = words.mapIndexed { i, word -> if (i == 0) word else word.replaceFirstChar(Char::uppercaseChar) }.joinToString("")
    // null when the result is no identifier in the context's language, such as "1col" from
    // "1-col".
    return name.takeIf { LanguageNamesValidation.isIdentifier(context.language, it, context.project) }
  }
}
