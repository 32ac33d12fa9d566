package com.intellij.lang.typescript.compiler

import com.google.gson.JsonArray
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

object TypeScriptCompilerConfigUtil {
  /** The files the service compiles on changes: those of the project. */
  @JvmStatic
  fun getCompileScope(project: Project): GlobalSearchScope = GlobalSearchScope.projectScope(project)

  /** The path of the config that governs the file, which names its project in the service. */
  @JvmStatic
  fun getConfigIdForFile(project: Project, file: VirtualFile): String? = TypeScriptConfigUtil.getConfigForFile(project, file)?.configFile?.path

  /**
   * Objects, arrays and JSON nulls are dropped, and numbers and booleans turn into their text. For
   * example, ["a", 1, {}] gives ["a", "1"].
   */
  @JvmStatic
  fun jsonArrayToStringArray(array: JsonArray): List<String> = array.filter { it.isJsonPrimitive }.map { it.asString }

  /** Makes the files the service wrote known to the file system. */
  @JvmStatic
  fun refreshFiles(project: Project, paths: List<String>) {
    // Each path is refreshed synchronously, one at a time. A path with nothing on disk gives null,
    // which is ignored.
    paths.forEach { LocalFileSystem.getInstance().refreshAndFindFileByPath(it) }
  }

  @JvmStatic
  fun normalizeNameAndPath(file: VirtualFile): String = JSLanguageServiceUtil.normalizeNameAndPath(file)
}
