package com.intellij.lang.typescript.editing

/**
 * The outcome of one step of a render hints request: [Ok] with a value, or why the request stops. map runs the next
 * step after Ok only; a failure is passed on as it is.
 */
internal sealed class MyResult<T> {
  abstract suspend fun <U> map(fn: suspend (T) -> MyResult<U>): MyResult<U>
}

/** The document changed since the request was made; the request is queued again. */
internal class FileModified<T> : MyResult<T>() {
  /**
   * A failure builds itself again for the new type; fn never runs, so the later steps are skipped.
   */
  override suspend fun <U> map(fn: suspend (T) -> MyResult<U>): MyResult<U> = FileModified()
}

/** The file or its editor is gone; the request is dropped. */
internal class FileOrEditorUnavailable<T> : MyResult<T>() {
  /**
   * Same as FileModified: fn is not called.
   */
  override suspend fun <U> map(fn: suspend (T) -> MyResult<U>): MyResult<U> = FileOrEditorUnavailable()
}
