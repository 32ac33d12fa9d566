package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.declarative.impl.DeclarativeInlayHintsPass
import com.intellij.codeInsight.hints.declarative.impl.InlayData
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import kotlinx.coroutines.CoroutineScope

internal class InlayDataApplyStep(
  private val editor: Editor,
  private val beforeTimeStamp: Long,
  private val service: TypeScriptServiceInlayHintsService,
  private val inlayData: List<InlayData>,
  private val sourceId: String,
  private val filePointer: VirtualFilePointer,
) {
  suspend operator fun invoke(scope: CoroutineScope): MyResult<Unit> {
    // The file and editor must still resolve before anything is applied; otherwise the step fails
    // with no change.
    val psiFile = processRequestPsiFile(filePointer, editor, service) ?: return FileOrEditorUnavailable()
    // Checked again right before applying, because the document may have changed while hints were
    // being fetched.
    if (editor.document.modificationStamp != beforeTimeStamp) {
      return FileModified()
    }
    DeclarativeInlayHintsPass.applyInlayData(editor, service.project, inlayData, sourceId)
    return Ok(Unit)
  }
}
