package com.intellij.lang.typescript.editing

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.CoroutineScope

internal class VisibleRangeProvider(
  private val editor: Editor,
  private val beforeTimeStamp: Long,
  private val service: TypeScriptServiceInlayHintsService,
) {
  /**
   * Each check returns a failure result instead of throwing, so a stale request is dropped
   * quietly.
   */
  suspend operator fun invoke(scope: CoroutineScope): MyResult<TextRange> {
    if (editor.isDisposed) {
      return FileOrEditorUnavailable()
    }

    val editorManager = blockingContext {
      FileEditorManager.getInstance(service.project)
    }
    // Only an editor currently selected in its tab counts; a background tab is treated as
    // unavailable.
    val isEditorOpened = editorManager
      .selectedEditors
      .any { fileEditor ->
        (fileEditor as? TextEditor)?.editor == editor
      }
    if (!isEditorOpened) {
      return FileOrEditorUnavailable()
    }
    // Any edit after the request was made bumps the stamp, making offsets computed for it
    // unreliable.
    if (editor.document.modificationStamp != beforeTimeStamp) {
      // Document has been changed since this request.
      return FileModified()
    }
    val visibleRange = editor.calculateVisibleRange()
    // A visible range past the document end means the layout is behind the text, so it is treated
    // as modified.
    if (visibleRange.endOffset > editor.document.textLength) {
      return FileModified()
    }
    return Ok(visibleRange)
  }
}
