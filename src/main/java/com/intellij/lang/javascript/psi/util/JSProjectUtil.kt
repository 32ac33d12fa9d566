package com.intellij.lang.javascript.psi.util

import com.intellij.openapi.vfs.VirtualFile

/**
 * The walk ends at the first non-null result or past the root, whose parent is null.
 */
object JSProjectUtil {
  /** The first non-null [fn] of [file] and its parents, nearest first. */
  @JvmStatic
  fun <T> traverseUpAndFindFirst(file: VirtualFile, fn: (VirtualFile) -> T?): T? =
    generateSequence(file) { it.parent }.firstNotNullOfOrNull(fn)
}
