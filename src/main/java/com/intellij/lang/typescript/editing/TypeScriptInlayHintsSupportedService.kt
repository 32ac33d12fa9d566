package com.intellij.lang.typescript.editing

import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Whether the TypeScript service gives the inlay hints of a file; the IDE's own providers then stand back.
 */
@Service(Service.Level.PROJECT)
class TypeScriptInlayHintsSupportedService(private val project: Project) {
  fun isSupported(file: PsiFile): Boolean {
    // PSI without a virtual file, such as in-memory text, never has a service.
    val virtualFile = file.virtualFile ?: return false
    return TypeScriptService.getForFile(project, virtualFile) != null
  }
}
