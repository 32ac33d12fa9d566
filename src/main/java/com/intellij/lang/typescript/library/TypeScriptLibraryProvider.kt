package com.intellij.lang.typescript.library

import com.intellij.lang.javascript.config.graph.JSImportGraph
import com.intellij.lang.javascript.library.JSLibraryUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import it.unimi.dsi.fastutil.ints.IntSet
import it.unimi.dsi.fastutil.ints.IntSets

/**
 * The libraries TypeScript code sees besides the project's files: the lib files (lib.*.d.ts) of the TypeScript
 * package the project has installed. The stand-in IDE has no libraries set up by the user.
 */
@Service(Service.Level.PROJECT)
class TypeScriptLibraryProvider(private val project: Project) {
  /**
   * Volatile, so a reset by dropCache is seen by every thread.
   */
  @Volatile
  private var predefined: IntSet? = null

  /** The ids of the files of the predefined libraries, or of those the user set up. */
  fun getLibrariesIds(predefined: Boolean): IntSet = if (predefined) getEffectiveLibrariesIds() else IntSets.EMPTY_SET

  /**
   * Two callers may both build the set; each gets a full one, and the last one stored stays.
   */
  fun getEffectiveLibrariesIds(): IntSet = predefined ?: IntOpenHashSet().also { ids ->
    for (root in ProjectRootManager.getInstance(project).getContentRoots()) {
      // A root with no typescript package in its nearest node_modules adds nothing; even an empty
      // set is cached.
      val lib = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(root)?.findChild("typescript")?.findChild("lib") ?: continue
      // Roots that share one node_modules give the same ids, which the set keeps once.
      lib.children.filter { it.name.startsWith("lib") && it.name.endsWith(".d.ts") }.forEach { ids.add(JSImportGraph.getFileId(it)) }
    }
    predefined = ids
  }

  /** Forgets the libraries, to find them again on next use. */
  fun dropCache() {
    predefined = null
  }

  companion object {
    @JvmStatic
    fun getService(project: Project): TypeScriptLibraryProvider = project.getService(TypeScriptLibraryProvider::class.java)
  }
}
