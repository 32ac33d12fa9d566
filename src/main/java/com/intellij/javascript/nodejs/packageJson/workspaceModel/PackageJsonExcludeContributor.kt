/*
 * Registers a fixed set of generated-output, cache and temp directories beside each package.json
 * as excluded roots in the workspace file index, tied to that package.json entity. Nothing is
 * registered unless the registry flag is enabled.
 */
package com.intellij.javascript.nodejs.packageJson.workspaceModel

import com.intellij.openapi.roots.SkipAddingToWatchedRoots
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar

class PackageJsonExcludeContributor : WorkspaceFileIndexContributor<PackageJsonEntity>,
                                      SkipAddingToWatchedRoots {
  override val entityClass: Class<PackageJsonEntity>
    get() = PackageJsonEntity::class.java

  override fun registerFileSets(
    entity: PackageJsonEntity,
    registrar: WorkspaceFileSetRegistrar,
    storage: EntityStorage,
  ) {
    // The flag is read on each registerFileSets call; when it is off, no roots are registered for
    // any entity.
    if (Registry.`is`("exclude.generated.files.in.javascript.package.roots")) {
      val packageJsonParentDir = entity.packageJsonParentDirUrl
      collectExcludeUrls(packageJsonParentDir).forEach { registrar.registerExcludedRoot(it, entity) }
    }
  }

  /**
   * For example, with parent directory /proj/app, "playwright/.cache" yields
   * /proj/app/playwright/.cache.
   */
  private fun collectExcludeUrls(packageJsonParentDir: VirtualFileUrl) =
    namesToExclude.map { packageJsonParentDir.append(it) }

  /**
   * Paths are relative to the package.json's directory.
   */
  private val namesToExclude = listOf(
    "dist",
    "build",
    ".tmp",
    "tmp",
    "temp",
    "storybook-static",
    "playwright-report",
    "playwright/.cache",
    ".pnpm-store",
  )
}
