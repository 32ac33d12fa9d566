/*
 * Extension point through which plugins supply JavaScript language services; the static helpers
 * gather the providers registered for a project and flatten their services into one list.
 */
package com.intellij.lang.javascript.service

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface JSLanguageServiceProvider {
  val allServices: List<JSLanguageService> get() = emptyList()

  fun isHighlightingCandidate(file: VirtualFile): Boolean

  open fun getService(file: VirtualFile): JSLanguageService? = null

  companion object {
    val EP: ExtensionPointName<JSLanguageServiceProvider> = ExtensionPointName.create("JavaScript.languageServiceProvider")

    @JvmStatic
    fun getProviders(project: Project?): List<JSLanguageServiceProvider> {
      // A null or default project gets no providers, so getLanguageServices returns an empty list
      // for it without querying the extension point.
      return if (project == null || project.isDefault) emptyList() else EP.getExtensionsIfPointIsRegistered(project)
    }

    @JvmStatic
    fun getLanguageServices(project: Project?): List<JSLanguageService> {
      return getProviders(project).flatMap { it.allServices }
    }
  }
}
