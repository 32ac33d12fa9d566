package com.intellij.lang.typescript.editing

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.pointers.VirtualFilePointer

/**
 * Routes one render request by the enabled flag; both branches yield a MyResult<Unit> and carry
 * the same beforeTimeStamp and filePointer into every apply step.
 */
suspend fun processRequestEnabled(
    enabled: Boolean,
    service: TypeScriptServiceInlayHintsService,
    editor: Editor,
    request: TypeScriptServiceInlayHintsService.RenderHintsRequest,
    beforeTimeStamp: Long,
    filePointer: VirtualFilePointer
): MyResult<Unit> {
    return if (enabled) {
        // The range covers the whole file or part of it, per request.wholeFile; the chained steps
        // see only that range.
        service.getTargetTextRange(editor, request.wholeFile, beforeTimeStamp)
            .map { textRange ->
                processRequestTextRange(
                    textRange,
                    editor,
                    service,
                    beforeTimeStamp,
                    filePointer
                )
            }
    } else {
        // Hints are disabled: clear the service hints first, then the own hints
        TypeScriptServiceInlayHintsService.processRequestApplyInlayData(
            editor,
            beforeTimeStamp,
            service,
            filePointer,
            TypeScriptServiceInlayHintsService.serviceSourceId,
            emptyList()
        ).map {
            processRequestEmpty(it, editor, beforeTimeStamp, service, filePointer)
        }
    }
}
