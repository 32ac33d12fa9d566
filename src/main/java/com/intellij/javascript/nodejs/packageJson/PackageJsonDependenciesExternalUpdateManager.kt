package com.intellij.javascript.nodejs.packageJson

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Told when a tool outside the editor (npm install, a project generator) changes dependencies.
 */
@Service(Service.Level.PROJECT)
class PackageJsonDependenciesExternalUpdateManager {
  /** Starts an update of [packageJson] (null: any); the returned runnable ends it. */
  fun updateActionStarted(packageJson: VirtualFile?, actionName: String?): Runnable = Runnable {}

  /**
   * One instance per project; the Runnable returned by updateActionStarted must still be run when
   * the external update ends.
   */
  companion object {
    @JvmStatic
    fun getInstance(project: Project): PackageJsonDependenciesExternalUpdateManager = project.service()
  }
}
