package com.intellij.lang.javascript.editor

import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.openapi.util.Pair as JPair

/** The imports of one paste: found by [task] under read access, then given to [insertImports] under write access. */
class JSResolveAndCreateImportTask<T>(
  val project: Project,
  val pasteCommandGroupId: Any?,
  private val task: () -> List<Pair<T, List<JPair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>>>?>,
  private val insertImports: (List<Pair<T, List<JPair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>>>?>) -> Unit,
) {
  private var imports: List<Pair<T, List<JPair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>>>?>? = null

  /**
   * Must run before createImports; until it has run, createImports does nothing.
   */
  fun resolveImports() {
    imports = task()
  }

  fun createImports() {
    // A null result from the task also changes nothing. A list with null entries is passed on as
    // it is.
    imports?.let(insertImports)
  }
}
