/*
 * Works out, per project, which package directory a file belongs to in a workspace monorepo, and
 * which sibling packages that package depends on. It gives results only when a registry flag is on
 * and the project root has a pnpm-workspace.yaml or a root package.json with a non-empty
 * workspaces list. That check is cached against the VFS structure modification count. Package
 * roots are the parent directories of valid package.json files and are computed lazily. A listener
 * on package.json changes, registered at construction, clears both caches.
 */
package com.intellij.javascript.nodejs.monorepo

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager.PackageJsonChangesListener
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.psi.util.JSProjectUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiElement

@Service(Service.Level.PROJECT)
class JSMonorepoManager(private val project: Project) : Disposable {

  init {
    // connect(this) ties the subscription to this service, so it ends when the service is
    // disposed; any package.json change drops both caches so the next call recomputes them.
    project.messageBus.connect(this).subscribe(PackageJsonFileManager.CHANGES_TOPIC,
                                               PackageJsonChangesListener {
                                                 workspaceMonorepoCached = null
                                                 roots = null
                                               })
  }

  // Valid only while the VFS structure modification count stays the same
  private class CachedResult(val vfsModCount: Long, val isWorkspaceMonorepo: Boolean)
  @Volatile
  private var workspaceMonorepoCached: CachedResult? = null

  override fun dispose() { }

  private fun isEnabled(): Boolean {
    return Registry.`is`("js.show.package_name.in.run.configuration", true)
  }

  /**
   * Walks up from the file to the nearest package root and returns it. A match on the project
   * directory itself gives null, so only nested packages count. Example: a file in packages/foo,
   * with package.json in packages/foo and in the root, gives packages/foo.
   */
  fun guessContextPackageRoot(file: VirtualFile?): VirtualFile? {
    if (file == null) return null

    if (!isEnabled()) return null

    if (!isWorkspaceMonorepo()) return null

    val roots = getRoots()
    if (roots.isEmpty()) return null
    return JSProjectUtil.traverseUpAndFindFirst(file) { f ->
      if (f in roots) f else null
    }?.takeIf { it != project.guessProjectDir() }
  }

  private fun guessContextPackageRoot(context: PsiElement?): VirtualFile? {
    if (context == null) return null
    // Injected fragments are mapped to their host file, and originalFile leads from a PSI copy
    // back to the file it was made from; a null virtual file gives null.
    val file = InjectedLanguageManager.getInstance(project).getTopLevelFile(context).originalFile.virtualFile
    if (file != null) {
      return guessContextPackageRoot(file)
    }
    return null
  }

  fun getRelatedProjects(context: PsiElement): Collection<VirtualFile> {
    // Empty when the context has no package root, or that root has no package.json.
    val contextRoot = guessContextPackageRoot(context) ?: return emptyList()
    val contextPackageJson = PackageJsonUtil.findChildPackageJsonFile(contextRoot) ?: return emptyList()
    val packageJsonData = PackageJsonData.getOrCreate(contextPackageJson)

    val defaultRoot = context.project.guessProjectDir()
    // Candidates leave out the project directory and the context's own package. Each remaining
    // root counts when its package name appears in any dependency section of the context
    // package.json.
    return getRoots().asSequence()
      .filter { it != defaultRoot && it != contextRoot }
      .mapNotNull {
        PackageJsonUtil.findChildPackageJsonFile(it)
      }
      .filter {
        packageJsonData.isDependencyOfAnyType(getModuleName(it))
      }.toList()
  }

  private fun getModuleName(packageJson: VirtualFile): String {
    // Falls back to the file's own name when the manifest declares no name.
    return PackageJsonData.getOrCreate(packageJson).name ?: packageJson.name
  }

  /**
   * Null means not yet computed; the change listener resets it to null.
   */
  private var roots: Set<VirtualFile>? = null

  // Directories containing valid package.json files, cached until a package.json change
  private fun getRoots() = roots ?: PackageJsonFileManager.getInstance(project).validPackageJsonFiles.mapNotNull {
    it.parent
  }.toSet().also { roots = it }

  private fun isWorkspaceMonorepo(): Boolean {
    // The workspace check reads files in the project root, so a change in the structure count
    // forces a recompute. Example: a result cached at count 41 is recalculated once the count
    // becomes 42.
    val vfsModCount = VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS.modificationCount
    var cached = workspaceMonorepoCached
    if (cached == null || cached.vfsModCount != vfsModCount) {
      // Stores one snapshot object, so readers of the volatile field see the count and the result
      // together.
      cached = CachedResult(vfsModCount, calcIsWorkspaceMonorepo())
      workspaceMonorepoCached = cached
    }
    return cached.isWorkspaceMonorepo
  }

  private fun calcIsWorkspaceMonorepo(): Boolean {
    val root = project.guessProjectDir() ?: return false
    val pnpmWorkspaceYaml = root.findChild("pnpm-workspace.yaml")

    // Either marker is enough: a pnpm-workspace.yaml in the root, or a root package.json listing
    // workspaces.
    return pnpmWorkspaceYaml != null || hasPackageJsonWithWorkspaces(root)
  }

  private fun hasPackageJsonWithWorkspaces(root: VirtualFile): Boolean {
    val packageJson = PackageJsonUtil.findChildPackageJsonFile(root) ?: return false
    val data = PackageJsonData.getOrCreate(packageJson)
    return data.workspaces.isNotEmpty()
  }

  companion object {
    /**
     * Project-level service lookup, giving one instance per project.
     */
    @JvmStatic
    fun getInstance(project: Project): JSMonorepoManager = project.service()
  }
}
