package com.intellij.javascript.webSymbols

import com.intellij.javascript.webSymbols.documentation.getJSDocumentationProviderFor
import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.psi.JSElementBase
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement
import com.intellij.openapi.util.text.Strings
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.webSymbols.PsiSourcedWebSymbol
import com.intellij.webSymbols.WebSymbol
import com.intellij.webSymbols.WebSymbolApiStatus

/** Deprecated or experimental as the element's JSDoc tags say, with the tag's text; null when it says neither. */
fun JSElementBase.getApiStatus(): WebSymbolApiStatus? {
  val provider = getJSDocumentationProviderFor(this)
  // No doc comment gives null. A comment with neither tag also ends in null.
  val tags = provider.findDocComment(this)?.let(provider::docLines)?.filter { it.startsWith("@") } ?: return null
  // @deprecated wins over @experimental. "@deprecated use x" gives "use x", and a bare tag gives a
  // null text.
  tags.firstOrNull { it.startsWith("@deprecated") }?.let { return WebSymbolApiStatus.Deprecated(it.removePrefix("@deprecated").trim().ifEmpty { null }) }
  tags.firstOrNull { it.startsWith("@experimental") }?.let { return WebSymbolApiStatus.Experimental(it.removePrefix("@experimental").trim().ifEmpty { null }) }
  return null
}

/** The type text as code in documentation HTML; null for a blank one. */
fun renderJsTypeForDocs(type: String, location: PsiElement?): String? =
  type.takeIf { it.isNotBlank() }?.let { "<code>${Strings.escapeXmlEntities(it)}</code>" }

/** The element that declares the symbol: its source, else an implicit element named after it within the context. */
fun WebSymbol.toJSImplicitElement(context: PsiElement): PsiElement =
  (this as? PsiSourcedWebSymbol)?.source ?: WebSymbolJSImplicitElement(name, context)

/**
 * An element with no syntax node: its text is the symbol's name, and its parent and file are the
 * context's.
 */
private class WebSymbolJSImplicitElement(private val name: String, private val context: PsiElement) : JSImplicitElement {
  override fun getNode(): ASTNode? = null
  override fun getParent(): PsiElement = context
  override fun getContainingFile(): PsiFile? = context.containingFile
  override fun getText(): String = name
  override fun toString(): String = "JSImplicitElement($name)"
}
