package com.intellij.javascript.jest

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

object JestUtil {
  /**
   * Matches jest.config.js and named variants such as jest.e2e.config.ts; other extensions are
   * ignored.
   */
  private val CONFIG_FILE = Regex("jest(\\.[\\w-]+)?\\.config\\.(js|ts|mjs|cjs|json)")

  /** The Jest config files of the project's folder and its subfolders, node_modules and hidden folders left out. */
  @JvmStatic
  fun listPossibleConfigFilesInProject(project: Project): Collection<VirtualFile> {
    val base = project.basePath ?: return emptyList()
    // onEnter skips whole folders, so nothing under node_modules or a dot folder is visited.
    return File(base).walkTopDown().onEnter { it.name != "node_modules" && !it.name.startsWith(".") }
      .filter { it.isFile && CONFIG_FILE.matches(it.name) }
      .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.path) }.toList()
  }
}
