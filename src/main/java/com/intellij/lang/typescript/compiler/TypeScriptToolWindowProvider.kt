/*
 * A project-level service holds one JSLanguageServiceToolWindowManager, created together with the
 * service, and getToolWindow returns that same instance to every caller in the project.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The TypeScript tool window of a project.
 */
@Service(Service.Level.PROJECT)
class TypeScriptToolWindowProvider(project: Project) {
  private val myManager = JSLanguageServiceToolWindowManager(project)

  companion object {
    @JvmStatic
    fun getToolWindow(project: Project): JSLanguageServiceToolWindowManager = project.service<TypeScriptToolWindowProvider>().myManager
  }
}
