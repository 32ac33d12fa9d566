package com.intellij.javascript.webSymbols.nodejs

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.lang.javascript.psi.util.JSProjectUtil
import com.intellij.model.Pointer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.webSymbols.webTypes.WebTypes
import com.intellij.webSymbols.webTypes.WebTypesScopeBase
import java.util.concurrent.ConcurrentHashMap

/**
 * The web-types of the dependencies of one package.json: each dependency in node_modules whose package.json
 * names web-types files contributes their symbols.
 */
class PackageJsonWebSymbolsScopeImpl(
  private val project: Project,
  private val packageJson: VirtualFile,
  private val pointerProvider: () -> Pointer<PackageJsonWebSymbolsScopeImpl?>,
) : WebTypesScopeBase() {

  /** A web-types file as of its time stamp: an edit makes another one. */
  data class WebTypesFile(val file: VirtualFile, val timeStamp: Long)

  class PackagesInfo(val webTypesFiles: Set<WebTypesFile>, val nodeModulesWithoutWebTypes: List<PackageJsonData>)

  /**
   * Separates reading from applying: reconcile reads the files, and runUpdates only changes state.
   */
  class UpdatesList(private val updates: List<() -> Unit>) {
    fun isNotEmpty(): Boolean = updates.isNotEmpty()

    fun runUpdates() = updates.forEach { it() }
  }

  /**
   * Keyed by file and time stamp, so an edited file counts as removed and added again.
   */
  private val loaded = ConcurrentHashMap<WebTypesFile, WebTypes>()

  /**
   * Volatile, so a list set by runUpdates is seen on other threads.
   */
  @Volatile
  private var nodeModulesWithoutWebTypes: List<PackageJsonData> = emptyList()

  /** The web-types files of the dependencies installed in node_modules, as the disk has them now. */
  fun getPackagesInfo(): PackagesInfo {
    val files = LinkedHashSet<WebTypesFile>()
    val withoutWebTypes = ArrayList<PackageJsonData>()
    // A dependency not installed in any node_modules up the tree is skipped.
    for (dependency in PackageJsonData.getOrCreate(packageJson).allDependencies) {
      // as Node.js finds it: in the nearest node_modules up from the package.json, such as a workspace root's
      val dependencyJson = JSProjectUtil.traverseUpAndFindFirst(packageJson.parent ?: continue) { it.child("node_modules/$dependency/package.json") }
                           ?: continue
      val data = PackageJsonData.getOrCreate(dependencyJson)
      if (data.webTypes.isEmpty()) withoutWebTypes.add(data)
      // a web-types file that is missing is skipped
      data.webTypes.mapNotNullTo(files) { path -> dependencyJson.parent?.child(path)?.let { WebTypesFile(it, it.timeStamp) } }
    }
    return PackagesInfo(files, withoutWebTypes)
  }

  /** The changes that bring the scope to the info: files read now, added to or removed from the scope when run. */
  fun reconcile(info: PackagesInfo): UpdatesList {
    val updates = ArrayList<() -> Unit>()
    // Worked out against the keys now; the removal itself waits for runUpdates.
    for (removed in loaded.keys - info.webTypesFiles) {
      updates.add { loaded.remove(removed)?.let(::removeWebTypes) }
    }
    for (added in info.webTypesFiles - loaded.keys) {
      // A file that cannot be read or parsed is logged and left out of loaded, so the next
      // reconcile tries it again.
      val webTypes = try {
        WebTypes.read(String(added.file.contentsToByteArray(), Charsets.UTF_8))
      }
      catch (e: Exception) {
        LOG.warn("Cannot read web-types ${added.file.path}: $e")
        continue
      }
      // putIfAbsent stops a file added by an earlier run from being added twice.
      updates.add { if (loaded.putIfAbsent(added, webTypes) == null) addWebTypes(webTypes) }
    }
    // Recorded only when the list differs.
    if (info.nodeModulesWithoutWebTypes != nodeModulesWithoutWebTypes) {
      updates.add { nodeModulesWithoutWebTypes = info.nodeModulesWithoutWebTypes }
    }
    return UpdatesList(updates)
  }

  fun getNodeModulesWithoutWebTypes(): List<PackageJsonData> = nodeModulesWithoutWebTypes

  override fun createPointer(): Pointer<PackageJsonWebSymbolsScopeImpl?> = pointerProvider()

  override fun toString(): String = "PackageJsonWebSymbolsScope(${packageJson.path}, ${project.name})"

  private companion object {
    val LOG: Logger = Logger.getInstance(PackageJsonWebSymbolsScopeImpl::class.java)

    /**
     * Walks one path segment at a time, dropping empty and "." segments; for example,
     * "./dist//web-types.json" finds dist, then web-types.json.
     */
    fun VirtualFile.child(relativePath: String): VirtualFile? =
      relativePath.split('/').filter { it.isNotEmpty() && it != "." }.fold(this as VirtualFile?) { dir, name -> dir?.findChild(name) }
  }
}
