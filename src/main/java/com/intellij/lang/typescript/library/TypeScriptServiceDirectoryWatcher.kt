package com.intellij.lang.typescript.library

import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds the typescript package the project's TypeScript service runs: the one the settings name, else the nearest
 * node_modules/typescript from the project folder up.
 */
@Service(Service.Level.PROJECT)
class TypeScriptServiceDirectoryWatcher(private val project: Project) {
  /**
   * The package folder, refreshed in the file system so its package.json is seen as it is now; when there is none,
   * the folder where the project's own would be.
   */
  fun calcServiceDirectoryAndRefresh(): String {
    val configured = TypeScriptCompilerSettings.getSettings(project).typeScriptServiceDirectory
    // A project without a base path resolves against the working directory, because an empty path
    // made absolute is that directory.
    val base = Path.of(project.basePath ?: "").toAbsolutePath()
    // A configured path is used as given when absolute, and against the project folder when
    // relative. It is not checked to exist, so it wins over a node_modules that does.
    val path = configured?.let { base.resolve(it) }
               ?: generateSequence(base) { it.parent }.map { it.resolve("node_modules/typescript") }.firstOrNull { Files.isDirectory(it) }
               ?: base.resolve("node_modules/typescript")
    // Normalizing drops . and .. segments, and forward slashes give one form on every platform,
    // e.g. C:\p\node_modules\typescript becomes C:/p/node_modules/typescript.
    val directory = FileUtil.toSystemIndependentName(path.normalize().toString())
    // The found file is not used; the call is there only so the file system sees the current
    // package.json before anyone reads it.
    LocalFileSystem.getInstance().refreshAndFindFileByPath("$directory/package.json")
    return directory
  }

  companion object {
    @JvmStatic
    fun getService(project: Project): TypeScriptServiceDirectoryWatcher = project.getService(TypeScriptServiceDirectoryWatcher::class.java)
  }
}
