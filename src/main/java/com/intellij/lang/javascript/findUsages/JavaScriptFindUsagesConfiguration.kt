/*
 * Keeps one mutable set of Find Usages options for each project, held by that project's service.
 */
package com.intellij.lang.javascript.findUsages

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** The JavaScript Find Usages options of a project. */
@Service(Service.Level.PROJECT)
class JavaScriptFindUsagesConfiguration {
  private val options = JavaScriptFindUsagesOptions()

  class JavaScriptFindUsagesOptions {
    var isShowComponentUsages: Boolean = true
  }

  companion object {
    /**
     * Returns the service's own options object, so setting isShowComponentUsages on it changes
     * what later calls for the same project get.
     */
    @JvmStatic
    fun getFindUsagesOptions(project: Project, dataContext: DataContext?): JavaScriptFindUsagesOptions =
      project.getService(JavaScriptFindUsagesConfiguration::class.java).options
  }
}
