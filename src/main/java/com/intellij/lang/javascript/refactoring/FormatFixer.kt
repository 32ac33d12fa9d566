package com.intellij.lang.javascript.refactoring

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SyntaxTraverser

/**
 * Lays out the tokens of an element by the code style: one space between tokens except before , ; : ) ] > . ?, after
 * ( [ < . ? ... and before ( [ < that follow a name or a closing bracket; with OBJECT_TYPES_WRAP each member of braces on an indented line of its own. The file's
 * document is changed, so its PSI is made again.
 */
class FormatFixer private constructor(private val element: PsiElement) {
  enum class Mode { Reformat }

  fun fixFormat() {
    val wrap = JSCodeStyleSettings.getSettings(element).OBJECT_TYPES_WRAP
    val text = StringBuilder()
    var depth = 0
    var prev: String? = null
    for (leaf in SyntaxTraverser.psiTraverser(element).filter { it.firstChild == null && it.textLength > 0 && it !is PsiWhiteSpace && it !is PsiComment }) {
      val s = leaf.text
      if (s == "}") depth--
      text.append(when {
        prev == null -> ""
        prev == "{" || s == "}" || wrap && depth > 0 && (prev == ";" || prev == ",") -> if (wrap) "\n" + "    ".repeat(depth) else ""
        s in NO_SPACE_BEFORE || prev in NO_SPACE_AFTER || s in OPENERS && (prev.last().isLetterOrDigit() || prev.last() in "_$)]>?") -> ""
        else -> " "
      }).append(s)
      if (s == "{") depth++
      prev = s
    }
    if (text.toString() == element.text) return
    PsiDocumentManager.getInstance(element.project).getDocument(element.containingFile)!!
      .replaceString(element.textRange.startOffset, element.textRange.endOffset, text)
  }

  companion object {
    private val NO_SPACE_BEFORE = setOf(",", ";", ":", ")", "]", ">", ".", "?")
    private val OPENERS = setOf("(", "[", "<")
    private val NO_SPACE_AFTER = setOf("(", "[", "<", ".", "?", "...")

    @JvmStatic
    fun create(element: PsiElement, mode: Mode): FormatFixer = FormatFixer(element)
  }
}
