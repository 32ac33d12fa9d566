package com.intellij.lang.javascript.psi.util

import com.intellij.lang.ecmascript6.psi.ES6ImportCall
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.javascript.JSFunctionWithSubstitutor
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding
import com.intellij.lang.javascript.psi.JSFunctionItem
import com.intellij.lang.javascript.psi.JSInitializerOwner
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.tree.TokenSet
import java.util.stream.Stream

/** Walks over the declarations of files and modules. */
object JSStubBasedPsiTreeUtil {
  /** The children of a file or of a module's body whose node types are in [filter] and that are of [type]. */
  @JvmStatic
  fun <T> getFilteredFileOrModuleChildrenStream(element: PsiElement, filter: TokenSet, type: Class<T>): Stream<T> =
    element.node.getChildren(filter).map { it.psi }.filterIsInstance(type).stream()

  /**
   * Every child whose node type is in the filter, of any PSI class, in tree order.
   */
  @JvmStatic
  fun getChildrenByType(element: PsiElement, filter: TokenSet): Array<PsiElement> = element.node.getChildren(filter).map { it.psi }.toTypedArray()

  /** The declaration of [name] that [scope] holds itself. */
  @JvmStatic
  fun resolveLocally(name: String, scope: PsiElement): PsiElement? = JSResolveUtil.getDeclarations(scope).firstOrNull { JSResolveUtil.getDeclaredName(it) == name }

  /** The declaration of [name] in the scopes of the file around the reference. */
  @JvmStatic
  fun resolveReferenceLocally(ref: PsiElement, name: String?): PsiElement? = name?.let { JSResolveUtil.resolveLocally(it, ref) }

  /** What a declaration stands for: an import for what it imports. */
  @JvmStatic
  fun calculateMeaningfulElement(element: PsiElement): PsiElement = when (element) {
    is ES6ImportSpecifier -> element.resolve()
    is ES6ImportedBinding -> element.findReferencedElements().firstOrNull()
    is TypeScriptImportStatement -> PsiTreeUtil.getChildOfType(element, JSReferenceExpression::class.java)?.resolve()
    else -> null
  } ?: element

  /**
   * A highlighted import points at what it imports, as calculateMeaningfulElement gives.
   */
  @JvmStatic
  fun calculateTargetElementForHighlighting(element: PsiElement): PsiElement = calculateMeaningfulElement(element)

  /** The functions [element] can be: itself, its initializer, or unless [noResolve] what the initializer refers to. */
  @JvmStatic
  fun calculatePossibleFunctions(element: PsiElement, place: PsiElement?, substitutor: Any?, strict: Boolean, noResolve: Boolean): Collection<JSFunctionWithSubstitutor> {
    var e: PsiElement? = element
    // seen ends the walk on a cycle of references, such as a = b with b = a, and the result is
    // then empty.
    val seen = HashSet<PsiElement>()
    while (e != null && seen.add(e)) {
      // At most one function is returned, the first one the walk reaches.
      if (e is JSFunctionItem) return listOf(JSFunctionWithSubstitutor(e))
      // An element that has no initializer counts as its own value.
      val value = (e as? JSInitializerOwner)?.initializerOrStub ?: e
      // Anything that is neither a function nor a reference ends the walk, and so does a reference
      // when noResolve is set.
      e = if (value is JSFunctionItem) value else if (value is JSReferenceExpression && !noResolve) value.resolve() else null
    }
    // Reached when the walk ends on a cycle, a null resolve or a value that is no function.
    return emptyList()
  }

  /** Whether the indexed type's object is an import type, as import("./a")["b"]. */
  @JvmStatic
  fun isImportReference(type: TypeScriptIndexedAccessType): Boolean =
    (type.firstChild as? TypeScriptSingleType)?.firstChild is ES6ImportCall
}
