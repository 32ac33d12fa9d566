package com.intellij.lang.typescript.editing

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.pointers.VirtualFilePointer

/**
 * The Unit parameter only receives the value passed on by the preceding map call.
 */
suspend fun processRequestEmpty(
    it: Unit,
    editor: Editor,
    beforeTimeStamp: Long,
    service: TypeScriptServiceInlayHintsService,
    filePointer: VirtualFilePointer
): MyResult<Unit> {
    // An empty list under ownSourceId clears this source's hints.
    return TypeScriptServiceInlayHintsService.processRequestApplyInlayData(
        editor,
        beforeTimeStamp,
        service,
        filePointer,
        TypeScriptServiceInlayHintsService.ownSourceId,
        emptyList()
    )
}
