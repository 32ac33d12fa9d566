// Stand-in for the IDE platform's Kotlin PSI helpers.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import kotlin.reflect.KClass

val PsiElement.elementType: IElementType?
  get() = node?.elementType

/** The nearest strict parent of one of the classes. */
fun PsiElement.parentOfTypes(vararg classes: KClass<out PsiElement>): PsiElement? =
  generateSequence(parent) { it.parent }.firstOrNull { p -> classes.any { it.isInstance(p) } }
