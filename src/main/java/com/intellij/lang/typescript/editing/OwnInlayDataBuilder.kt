package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.declarative.impl.InlayData
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.pointers.VirtualFilePointer

internal class OwnInlayDataBuilder(
  private val textRange: TextRange,
  private val editor: Editor,
  private val service: TypeScriptServiceInlayHintsService,
  private val beforeTimeStamp: Long,
  private val filePointer: VirtualFilePointer,
) {
  suspend operator fun invoke(unit: Unit): MyResult<List<InlayData>> {
    // Receives Unit only so it can follow a step that yields Unit in the request chain.
    return processRequestBuildOwnInlayData(editor, service, beforeTimeStamp, filePointer, textRange)
  }
}
