package com.intellij.javascript.webSymbols.documentation

import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSNamedElement
import com.intellij.lang.javascript.psi.JSTypeOwner
import com.intellij.lang.javascript.psi.JSVarStatement
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.openapi.util.text.Strings
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.tree.TokenSet

/**
 * The JSDoc of declarations: the doc comment written right before one, or before the statement it opens.
 */
class JSDocumentationProvider private constructor() {
  fun findDocComment(element: PsiElement): PsiComment? {
    val parent = element.parent
    val anchor = if (parent is JSVarStatement && element is JSVariable && parent.children.firstOrNull { it is JSVariable } == element) parent else element
    // Only whitespace is skipped. Any other element in between, such as a line comment, leaves the
    // declaration without a doc.
    val comment = generateSequence(anchor.prevSibling) { it.prevSibling }.firstOrNull { it !is PsiWhiteSpace } as? PsiComment
    return comment?.takeIf { it.text.startsWith("/**") }
  }

  /** The lines of the comment without its stars, split into the text and the @tags. */
  fun docLines(comment: PsiComment): List<String> =
    comment.text.removePrefix("/**").removeSuffix("*/").lines().map { it.trim().removePrefix("*").trim() }.filter { it.isNotEmpty() }

  companion object {
    /**
     * One shared instance with no state, returned for every element.
     */
    internal val INSTANCE = JSDocumentationProvider()
  }
}

fun getJSDocumentationProviderFor(element: JSElement): JSDocumentationProvider = JSDocumentationProvider.INSTANCE

/** The text of the element's doc comment before its first tag, escaped for HTML; null without one. */
fun JSDocumentationProvider.renderDocComment(element: JSElement): String? {
  val comment = findDocComment(element) ?: return null
  // Description lines are joined with spaces and stop at the first tag line. No description gives
  // null.
  return docLines(comment).takeWhile { !it.startsWith("@") }.joinToString(" ").takeIf { it.isNotEmpty() }?.let(Strings::escapeXmlEntities)
}

object JSWebSymbolDocumentationCustomizer {
  /** Prints the declaration of a symbol's element: its keyword and name as the definition, its type as the details. */
  class JSWebSymbolDeclarationDocPrinter(private val element: JSElement, @Suppress("UNUSED_PARAMETER") context: PsiElement?) {
    /** The file of the declaration. */
    val location: String?
      get() = element.containingFile?.name

    /**
     * Null for an element without a name.
     */
    fun getDefinitionDocWithDetails(): Pair<String, String?>? {
      val name = (element as? JSNamedElement)?.name ?: return null
      // the keyword of the statement (also around a destructuring), not the modifiers such as export before it
      val statement = generateSequence(element.parent) { it.parent }.takeWhile { it !is JSVariable && it !is JSFunction }.firstOrNull { it is JSVarStatement }
      // The statement's var, let or const keyword. A variable outside any statement shows as var,
      // and other elements show only the name.
      val keyword = statement?.node?.findChildByType(VAR_KEYWORDS)?.text ?: if (element is JSVariable) "var" else null
      val type = (element as? JSTypeOwner)?.jsType?.getTypeText(TypeTextFormat.PRESENTABLE)
      // Both parts are escaped, and the type keeps its ": " prefix; for example, ("const x", ":
      // number").
      return Pair(Strings.escapeXmlEntities(listOfNotNull(keyword, name).joinToString(" ")), type?.let { Strings.escapeXmlEntities(": $it") })
    }
  }

  private val VAR_KEYWORDS = TokenSet.create(JSTokenTypes.VAR_KEYWORD, JSTokenTypes.LET_KEYWORD, JSTokenTypes.CONST_KEYWORD)
}
