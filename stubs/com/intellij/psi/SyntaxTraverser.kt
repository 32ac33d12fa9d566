// Stand-in for the IDE platform's SyntaxTraverser: the elements of a PSI tree in pre-order, or only those that
// meet a text range.
package com.intellij.psi

import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.TextRange
import com.intellij.util.containers.JBIterable

class SyntaxTraverser private constructor(private val root: PsiElement, private val range: TextRange?) : Iterable<PsiElement> {
  /**
   * Drops any forceIgnore condition here, which the platform keeps.
   */
  fun onRange(range: TextRange): SyntaxTraverser = SyntaxTraverser(root, range)

  override fun iterator(): Iterator<PsiElement> = walk(root).iterator()

  private fun walk(element: PsiElement): Sequence<PsiElement> =
    if (range != null && !element.textRange.intersects(range)) emptySequence()
    else sequenceOf(element) + generateSequence(element.firstChild) { it.nextSibling }.filterNot { ignore.value(it) }.flatMap(::walk)

  private var ignore: Condition<in PsiElement> = Condition { false }

  /** Leaves out the elements below the root that meet the condition, with all they hold. */
  fun forceIgnore(condition: Condition<in PsiElement>): SyntaxTraverser = SyntaxTraverser(root, range).also { it.ignore = condition }

  fun <T> filter(type: Class<T>): JBIterable<T> = JBIterable.from(this).filter(type)

  companion object {
    @JvmStatic
    fun psiTraverser(root: PsiElement): SyntaxTraverser = SyntaxTraverser(root, null)
  }
}
