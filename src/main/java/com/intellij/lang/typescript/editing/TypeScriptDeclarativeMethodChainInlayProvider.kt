package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.declarative.EndOfLinePosition
import com.intellij.codeInsight.hints.declarative.HintFormat
import com.intellij.codeInsight.hints.declarative.InlayHintsCollector
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider
import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.SharedBypassCollector
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.typescript.resolve.TypeScriptCompilerEvaluationFacade
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * The types of the calls of a chain written over several lines, at the ends of their lines: in `a.b()` / `.c()` /
 * `.d()` each call before the last shows the type it returns, as the TypeScript service gives it. It collects in the
 * files [isApplicable] accepts.
 */
class TypeScriptDeclarativeMethodChainInlayProvider(private val isApplicable: (PsiFile) -> Boolean) : InlayHintsProvider {
  override fun createCollector(file: PsiFile, editor: Editor): InlayHintsCollector? {
    // A null collector means no hints for this file.
    if (!isApplicable(file)) return null
    val facade = file.project.getService(TypeScriptCompilerEvaluationFacade::class.java) ?: return null
    return Collector(facade, editor.document)
  }

  private class Collector(private val facade: TypeScriptCompilerEvaluationFacade, private val document: Document) : SharedBypassCollector {
    override fun collectFromElement(element: PsiElement, sink: InlayTreeSink) {
      // a chain is taken from its last call, the one no other call is made on
      if (element !is JSCallExpression || (element.parent?.parent as? JSCallExpression)?.let(::qualifierCall) == element) return
      // Walks back from the call before the last one to the first; the last call gets no hint.
      for (call in generateSequence(qualifierCall(element), ::qualifierCall)) {
        val end = call.textRange.endOffset
        val line = document.getLineNumber(end)
        // Only a call that ends its line gets a hint, so in "a.b().c()" on one line b() gets none.
        if (document.charsSequence.subSequence(end, document.getLineEndOffset(line)).isNotBlank()) continue
        // A call without a type from the service is skipped and the walk goes on.
        val type = facade.getTypeFromService(call)?.getTypeText(TypeTextFormat.PRESENTABLE) ?: continue
        sink.addPresentation(EndOfLinePosition(line), hintFormat = HintFormat.getDefault()) { text(type) }
      }
    }

    /** The call the method of this one is called on: a() of a().b(). */
    private fun qualifierCall(call: JSCallExpression): JSCallExpression? = (call.firstChild as? JSReferenceExpression)?.firstChild as? JSCallExpression
  }
}
