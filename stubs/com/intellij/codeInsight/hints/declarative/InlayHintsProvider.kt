// Stand-in for the IDE platform's declarative InlayHintsProvider and its collectors: a provider makes, per file
// and editor, a collector that puts the file's hints into a sink.
package com.intellij.codeInsight.hints.declarative

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface InlayHintsProvider {
  /** The collector of the file's hints; null when the provider has none for it. */
  fun createCollector(file: PsiFile, editor: Editor): InlayHintsCollector?
}

sealed interface InlayHintsCollector

/** Collects from each element of the file in turn, as the pass walks the tree. */
interface SharedBypassCollector : InlayHintsCollector {
  fun collectFromElement(element: PsiElement, sink: InlayTreeSink)
}

/** Collects from the whole file at once. */
interface OwnBypassCollector : InlayHintsCollector {
  fun collectHintsForFile(file: PsiFile, sink: InlayTreeSink)

  /** Whether the editor offers to turn the provider on or off at the caret. */
  fun shouldSuggestToggling(project: Project, editor: Editor, file: PsiFile): Boolean = false
}
