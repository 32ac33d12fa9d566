package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.declarative.impl.InlayData
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.pointers.VirtualFilePointer

internal class InlayDataApplier(
  private val editor: Editor,
  private val beforeTimeStamp: Long,
  private val service: TypeScriptServiceInlayHintsService,
  private val filePointer: VirtualFilePointer,
) {
  /**
   * Every hint from the service is applied under the same source id, so each batch replaces the
   * previous one.
   */
  suspend operator fun invoke(inlayData: List<InlayData>): MyResult<Unit> {
    val sourceId = TypeScriptServiceInlayHintsService.serviceSourceId
    return processRequestApplyInlayData(editor, beforeTimeStamp, service, filePointer, sourceId, inlayData)
  }
}
