package com.intellij.lang.javascript.service

import com.intellij.analysis.problemsView.FileProblem
import com.intellij.analysis.problemsView.ProblemsProvider
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.openapi.vfs.VirtualFile

/**
 * A service error of a file in the Problems view; equal problems are the same error of the same file and provider.
 */
class JSLanguageServiceFileProblem(
  override val provider: JSLanguageServiceProjectErrors<*>,
  val error: JSAnnotationError,
  override val file: VirtualFile,
) : FileProblem {
  override val text: String
    get() = error.description

  override val line: Int
    get() = error.line

  override val column: Int
    get() = error.column

  /**
   * The provider takes part, so the same error from two providers counts as two problems.
   */
  override fun equals(other: Any?): Boolean =
    other is JSLanguageServiceFileProblem && provider == other.provider && file == other.file && error == other.error

  /**
   * Built from the same fields as equals, so equal problems hash alike.
   */
  override fun hashCode(): Int = (provider.hashCode() * 31 + file.hashCode()) * 31 + error.hashCode()

  override fun toString(): String = "${file.path}:${line + 1}:${column + 1} $text"
}
