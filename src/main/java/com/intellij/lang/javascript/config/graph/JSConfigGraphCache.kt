package com.intellij.lang.javascript.config.graph

import com.intellij.lang.javascript.psi.JSTypeUtils
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsFactory
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import java.util.concurrent.ConcurrentHashMap

/** The import graphs of configs and of single files, kept until code or files change. */
@Service(Service.Level.PROJECT)
class JSConfigGraphCache(private val project: Project) {
  /**
   * One map holds config graphs and file graphs alike, keyed by the object given. It is rebuilt
   * empty whenever types are invalidated or any virtual file changes, so no graph outlives the
   * code it was built from.
   */
  private val graphs = CachedValuesManager.getManager(project).createCachedValue({
    CachedValueProvider.Result.create(ConcurrentHashMap<Any, JSImportGraph>(), JSTypeUtils.getTypeInvalidationDependency(), VirtualFileManager.getInstance())
  }, false)

  /** The graph of the files the config takes in and of what they import. */
  fun getGraph(config: TypeScriptConfig): JSImportGraph =
    graphs.value.computeIfAbsent(config) { JSImportGraph(TypeScriptFileImportsFactory.createFileImports(project, config)) }

  /** The graph of the file and of what it imports. */
  fun getGraph(file: VirtualFile): JSImportGraph =
    graphs.value.computeIfAbsent(file) { JSImportGraph(TypeScriptFileImportsFactory.createFileImports(project, file)) }

  /**
   * Builds the config's graph on the first call for that config, then reuses it until the cache is
   * dropped.
   */
  fun isConfigInclude(file: VirtualFile, config: TypeScriptConfig): Boolean = getGraph(config).containsFile(file)

  companion object {
    @JvmStatic
    fun getService(project: Project): JSConfigGraphCache = project.getService(JSConfigGraphCache::class.java)
  }
}
