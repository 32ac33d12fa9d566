package com.intellij.lang.javascript.highlighting

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.javascript.DialectDetector
import com.intellij.psi.PsiElement

/** Colours the symbols of JavaScript and TypeScript code by what they refer to, with the semantic highlighting visitor. */
class JSSemanticHighlightingAnnotator : Annotator {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    // Elements outside a JavaScript dialect are skipped.
    val dialect = DialectDetector.dialectOfElement(element) ?: return
    // TypeScript dialects get the TypeScript highlighter, which maps the keys. A new visitor is
    // made for each element.
    element.accept(JSSemanticHighlightingVisitor(if (dialect.isTypeScript) TypeScriptHighlighter(dialect) else JSHighlighter(dialect), holder))
  }
}
