package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.declarative.impl.InlayData
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.pointers.VirtualFilePointer

suspend fun processRequestInlayData(
    inlayData: List<InlayData>,
    editor: Editor,
    beforeTimeStamp: Long,
    service: TypeScriptServiceInlayHintsService,
    filePointer: VirtualFilePointer
): MyResult<Unit> {
    // Applies under ownSourceId, so this list is tagged separately from the serviceSourceId hints.
    return TypeScriptServiceInlayHintsService.processRequestApplyInlayData(
        editor,
        beforeTimeStamp,
        service,
        filePointer,
        TypeScriptServiceInlayHintsService.ownSourceId,
        inlayData
    )
}
