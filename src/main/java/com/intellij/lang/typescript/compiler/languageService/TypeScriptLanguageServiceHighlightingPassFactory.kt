/*
 * Plugs the TypeScript service's errors into the editor's highlighting. The platform calls
 * registerHighlightingPassFactory to register this factory. The inherited pass then asks
 * getService for each file's service and labels it with serviceName.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar
import com.intellij.lang.javascript.service.JSLanguageService
import com.intellij.lang.javascript.service.highlighting.JSLanguageServiceHighlightingPassFactory
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * The highlighting pass that shows the TypeScript service's errors in the editor.
 */
class TypeScriptLanguageServiceHighlightingPassFactory : JSLanguageServiceHighlightingPassFactory(), TextEditorHighlightingPassFactoryRegistrar {
  override fun registerHighlightingPassFactory(registrar: TextEditorHighlightingPassRegistrar, project: Project) {
    // Registers this very object, so the registrar hook and the factory are one instance.
    registerHighlightingPassFactory(registrar, this)
  }

  /**
   * Null for a file with no virtual file; otherwise TypeScriptService picks the service for that
   * file.
   */
  override fun getService(file: PsiFile): JSLanguageService? = file.virtualFile?.let { TypeScriptService.getForFile(file.project, it) }

  override val serviceName: String
    get() = "TypeScript"
}
