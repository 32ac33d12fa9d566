package com.intellij.javascript.nodejs.packageJson.workspaceModel

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/** Starts following package.json changes when the project opens, and brings the entities up to its files. */
internal class PackageJsonEntityStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Fetched only so the service exists before the sync; the returned value is unused.
    project.service<PackageJsonEntityManager>()
    PackageJsonModelSynchronizer(project).sync()
  }
}
