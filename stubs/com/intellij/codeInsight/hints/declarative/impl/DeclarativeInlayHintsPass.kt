// Stand-in for the IDE platform's DeclarativeInlayHintsPass: runs the enabled declarative providers of a file's
// language over the file, and keeps the inlays of each editor per source, which the host prints.
package com.intellij.codeInsight.hints.declarative.impl

import com.intellij.codeInsight.hints.declarative.DeclarativeInlayHintsSettings
import com.intellij.codeInsight.hints.declarative.EndOfLinePosition
import com.intellij.codeInsight.hints.declarative.InlayHintsProviderExtensionBean
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.OwnBypassCollector
import com.intellij.codeInsight.hints.declarative.SharedBypassCollector
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import java.util.WeakHashMap

class DeclarativeInlayHintsPass(private val file: PsiFile, private val editor: Editor) {
  /** Each provider's hints replace the ones it gave before, under its id as the source. */
  fun collectAndApply() {
    val settings = DeclarativeInlayHintsSettings.getInstance()
    for (bean in InlayHintsProviderExtensionBean.getEP().extensionList) {
      val providerId = bean.providerId ?: continue
      if (Language.findLanguageByID(bean.language)?.let(file.language::isKindOf) != true) continue
      if (!(settings.isProviderEnabled(providerId) ?: bean.isEnabledByDefault)) continue
      val sink = InlayTreeSinkImpl(providerId, emptyMap(), false, false, bean.instance.javaClass, providerId)
      when (val collector = bean.instance.createCollector(file, editor)) {
        is SharedBypassCollector -> SyntaxTraverser.psiTraverser(file).forEach { collector.collectFromElement(it, sink) }
        is OwnBypassCollector -> collector.collectHintsForFile(file, sink)
        null -> {}
      }
      applyInlayData(editor, file.project, sink.finish(), providerId)
    }
  }

  companion object {
    private val inlays = WeakHashMap<Editor, MutableMap<String, List<InlayData>>>()

    fun applyInlayData(editor: Editor, project: Project, inlayData: List<InlayData>, sourceId: String) {
      synchronized(inlays) {
        inlays.getOrPut(editor) { LinkedHashMap() }[sourceId] = inlayData
      }
    }

    /** The inlays of all sources in the editor, by offset. */
    fun getInlays(editor: Editor): List<InlayData> = synchronized(inlays) {
      inlays[editor]?.values?.flatten().orEmpty().sortedBy {
        when (val position = it.position) {
          is InlineInlayPosition -> position.offset
          is EndOfLinePosition -> editor.document.getLineEndOffset(position.line)
        }
      }
    }
  }
}
