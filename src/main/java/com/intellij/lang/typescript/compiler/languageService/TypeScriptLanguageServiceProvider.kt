/*
 * Exposes the project's one TypeScriptServerServiceImpl as the language service of the files it
 * accepts. Each member looks the service up again from the project instead of keeping it.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.service.JSLanguageService
import com.intellij.lang.javascript.service.JSLanguageServiceProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Hands the project's TypeScript service to those that look for a language service of a file.
 */
class TypeScriptLanguageServiceProvider(private val project: Project) : JSLanguageServiceProvider {
  private val service: TypeScriptServerServiceImpl
    get() = project.getService(TypeScriptServerServiceImpl::class.java)

  override val allServices: List<JSLanguageService>
    get() = listOf(service)

  /**
   * TypeScript files are candidates even when the service does not take them; other files only
   * when it does.
   */
  override fun isHighlightingCandidate(file: VirtualFile): Boolean =
    TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file) || service.isAcceptable(file)

  /**
   * Null for a file the service does not accept.
   */
  override fun getService(file: VirtualFile): JSLanguageService? = service.takeIf { it.isAcceptable(file) }
}
