// Stand-in for the IDE platform's FileProblem: one problem of a file, as the Problems view lists it.
package com.intellij.analysis.problemsView

import com.intellij.openapi.vfs.VirtualFile

interface FileProblem {
  val provider: ProblemsProvider
  val file: VirtualFile
  val text: String
  val line: Int get() = -1
  val column: Int get() = -1
}
