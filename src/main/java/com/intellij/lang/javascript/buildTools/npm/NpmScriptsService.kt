/*
 * A per-project service that lists the project's valid package.json files from
 * PackageJsonFileManager. It also keeps two small pieces of state: registered build files without
 * duplicates, and an availability flag for the tool window.
 */
package com.intellij.lang.javascript.buildTools.npm

import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The npm scripts of the project: the package.json files the npm tool window lists.
 */
@Service(Service.Level.PROJECT)
class NpmScriptsService(private val project: Project) {
  val fileManager: FileManager = FileManager()
  val toolWindowManager: ToolWindowManager = ToolWindowManager()

  fun detectAllBuildfiles(): List<VirtualFile> = PackageJsonFileManager.getInstance(project).validPackageJsonFiles.toList()

  class FileManager {
    // CopyOnWriteArrayList lets readers iterate while another thread adds, with each iteration
    // seeing a snapshot.
    val buildfiles: MutableList<VirtualFile> = CopyOnWriteArrayList()

    fun addBuildfile(file: VirtualFile) {
      if (file !in buildfiles) buildfiles.add(file)
    }
  }

  class ToolWindowManager {
    /**
     * The flag is volatile, so a setAvailable() on one thread is seen by others. Nothing here sets
     * it back to false.
     */
    @Volatile
    var isAvailable: Boolean = false
      private set

    fun setAvailable() {
      isAvailable = true
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): NpmScriptsService = project.service()
  }
}
