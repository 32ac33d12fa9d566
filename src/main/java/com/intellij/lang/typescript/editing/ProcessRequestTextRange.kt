package com.intellij.lang.typescript.editing

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.pointers.VirtualFilePointer

suspend fun processRequestTextRange(
    textRange: TextRange,
    editor: Editor,
    service: TypeScriptServiceInlayHintsService,
    beforeTimeStamp: Long,
    filePointer: VirtualFilePointer
): MyResult<Unit> {
    // Server data is built for this range first; later steps take the previous step's output
    // through map.
    return TypeScriptServiceInlayHintsService.processRequestBuildServerInlayData(
        editor,
        service,
        beforeTimeStamp,
        filePointer,
        textRange
    ).map {
        processRequestTextRangeMap1(
            editor,
            beforeTimeStamp,
            service,
            filePointer
        ).invoke(it)
    }.map {
        // The same textRange is handed in again, since the first map step receives only the server
        // result.
        processRequestTextRangeMap2(
            textRange,
            editor,
            service,
            beforeTimeStamp,
            filePointer
        ).invoke(it)
    }.map {
        // Own hints are applied last, from the list the previous step produced.
        processRequestInlayData(
            it,
            editor,
            beforeTimeStamp,
            service,
            filePointer
        )
    }
}
