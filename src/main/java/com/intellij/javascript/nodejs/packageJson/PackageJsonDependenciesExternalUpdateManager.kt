package com.intellij.javascript.nodejs.packageJson

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.atomic.AtomicInteger

/**
 * Knows when a tool outside the editor (npm install, a project generator) is changing dependencies, so that
 * package.json changes are not offered for install meanwhile.
 */
@Service(Service.Level.PROJECT)
class PackageJsonDependenciesExternalUpdateManager {
  private val running = AtomicInteger()

  val isUpdating: Boolean get() = running.get() > 0

  /** Starts an update of [packageJson] (null: any); the returned runnable ends it. */
  fun updateActionStarted(packageJson: VirtualFile?, actionName: String?): Runnable {
    running.incrementAndGet()
    return Runnable { running.decrementAndGet() }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PackageJsonDependenciesExternalUpdateManager = project.service()
  }
}
