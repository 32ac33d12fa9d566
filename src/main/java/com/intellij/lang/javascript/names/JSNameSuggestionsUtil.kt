package com.intellij.lang.javascript.names

import com.intellij.psi.PsiElement

/** Names suggested for declarations. */
object JSNameSuggestionsUtil {
  /** Whether a name can be suggested at the place: its file's name, up to the first dot, is an identifier. */
  @JvmStatic
  fun isSmartNameAvailable(place: PsiElement?): Boolean {
    val name = place?.containingFile?.name?.substringBefore('.') ?: return false
    return name.isNotEmpty() && Character.isJavaIdentifierStart(name[0]) && name.all(Character::isJavaIdentifierPart)
  }
}
