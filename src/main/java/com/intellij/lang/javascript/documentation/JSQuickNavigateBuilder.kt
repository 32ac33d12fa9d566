/*
 * Renders a declaration's name for quick navigation, coloured as the editor's semantic
 * highlighting colours it.
 */
package com.intellij.lang.javascript.documentation

import com.intellij.lang.documentation.QuickDocHighlightingHelper
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.highlighting.JSHighlighter
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingVisitor
import com.intellij.psi.PsiElement
import com.intellij.xml.util.XmlStringUtil

/** The quick navigation text of declarations. */
object JSQuickNavigateBuilder {
  /** The name in the colour semantic highlighting gives the element. */
  @JvmStatic
  fun buildHtmlForName(element: PsiElement, name: String): String {
    // The element is passed as both the resolved target and the place. With no highlight for it,
    // the name is only HTML-escaped.
    val descriptor = JSSemanticHighlightingVisitor.buildHighlightForResolveResult(element, element) ?: return XmlStringUtil.escapeString(name)!!
    // The colour key comes from a highlighter for the element's dialect, or for JavaScript with
    // JSX when no dialect is detected.
    return QuickDocHighlightingHelper.getStyledFragment(name, descriptor.getAttributesKey(JSHighlighter(DialectDetector.dialectOfElement(element) ?: DialectOptionHolder.JS_WITH_JSX)))
  }
}
