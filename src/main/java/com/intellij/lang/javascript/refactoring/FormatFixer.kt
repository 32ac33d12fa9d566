package com.intellij.lang.javascript.refactoring

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.CONDITIONAL_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.TEMPLATE_LITERAL_TYPE
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.tree.IElementType

/**
 * Lays out the tokens of an element by the code style: one space between tokens except before , ; : ) ] > . ?, after
 * ( [ < . ... - and before ( [ < that follow a name (not readonly, keyof, new) or a closing bracket; the ? and : of a
 * conditional type between spaces, a template literal type as written; with OBJECT_TYPES_WRAP each member of braces on
 * an indented line of its own. The file's document is changed, so its PSI is made again.
 */
class FormatFixer private constructor(private val element: PsiElement) {
  enum class Mode { Reformat }

  fun fixFormat() {
    val wrap = JSCodeStyleSettings.getSettings(element).OBJECT_TYPES_WRAP
    val text = StringBuilder()
    var depth = 0
    var prevLeaf: PsiElement? = null
    // Whitespace, comments and empty leaves are skipped and all spacing is built anew, so comments
    // inside the element are lost.
    for (leaf in SyntaxTraverser.psiTraverser(element).filter { it.firstChild == null && it.textLength > 0 && it !is PsiWhiteSpace && it !is PsiComment }) {
      val s = leaf.text
      val prev = prevLeaf?.text
      // between the backquotes of a template literal type
      val templatePart = leaf.isIn(TEMPLATE_LITERAL_TYPE)
      // A closing brace lowers the depth before its line break, so it lines up with the line of
      // its opening brace.
      if (s == "}" && !templatePart) depth--
      text.append(when {
        // The first token and the inner tokens of a template literal type are joined as written,
        // with nothing between.
        prev == null || templatePart && leaf.prevSibling != null || prevLeaf.isIn(TEMPLATE_LITERAL_TYPE) && prevLeaf!!.nextSibling != null -> ""
        // With wrap, {a: string; b: number} becomes {, then a: string; and b: number each on a
        // line indented by four spaces, then }; without it, the braces touch: {a: string; b:
        // number}.
        prev == "{" || s == "}" || wrap && depth > 0 && (prev == ";" || prev == ",") -> if (wrap) "\n" + "    ".repeat(depth) else ""
        // This comes before the no-space rules, so the ? and : of T extends U ? X : Y keep their
        // spaces.
        leaf.isIn(CONDITIONAL_TYPE) || prevLeaf.isIn(CONDITIONAL_TYPE) -> " "
        // Foo<T>, f(x) and f()() take no space, but keyof (T) and new (...) keep one.
        s in NO_SPACE_BEFORE || prev in NO_SPACE_AFTER ||
        s in OPENERS && (prev.last().isLetterOrDigit() && prev !in OPERAND_KEYWORDS || prev.last() in "_$)]}>?") -> ""
        else -> " "
      }).append(s)
      // An opening brace raises the depth after it is written, so only the members inside are
      // indented.
      if (s == "{" && !templatePart) depth++
      prevLeaf = leaf
    }
    // When the text is already laid out this way, the document is left untouched.
    if (text.toString() == element.text) return
    // The document is changed, not the PSI, which is out of date until the document is committed;
    // a file without a document throws here.
    PsiDocumentManager.getInstance(element.project).getDocument(element.containingFile)!!
      .replaceString(element.textRange.startOffset, element.textRange.endOffset, text)
  }

  companion object {
    private val NO_SPACE_BEFORE = setOf(",", ";", ":", ")", "]", ">", ".", "?")
    private val OPENERS = setOf("(", "[", "<")
    private val NO_SPACE_AFTER = setOf("(", "[", "<", ".", "...", "-")
    private val OPERAND_KEYWORDS = setOf("readonly", "keyof", "new")

    private fun PsiElement?.isIn(type: IElementType) = this?.parent?.node?.elementType == type

    /**
     * Reformat is the only mode.
     */
    @JvmStatic
    fun create(element: PsiElement, mode: Mode): FormatFixer = FormatFixer(element)
  }
}
