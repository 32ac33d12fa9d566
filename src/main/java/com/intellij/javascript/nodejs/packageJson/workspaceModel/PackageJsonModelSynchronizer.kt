/*
 * Keeps the workspace model's PackageJsonEntity set, under PackageJsonEntity.MyEntitySource,
 * matching the directories that contain valid package.json files. The file list, model and URL
 * manager are captured when the synchronizer is constructed, so a later sync on the same instance
 * reuses that file list. sync builds one entity builder per file and compares the builders with
 * the stored entities by parent directory URL. Only when they differ does it replace every entity
 * of that source in one update.
 */
package com.intellij.javascript.nodejs.packageJson.workspaceModel

import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.toVirtualFileUrl
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager

internal class PackageJsonModelSynchronizer(private val project: Project) {
  fun sync() {
    // A package.json without a parent directory throws here and aborts the whole sync.
    val expectedEntities = packageJsonFiles.map { createPackageJsonEntity(it, virtualFileUrlManager) }
    if (expectedEntities.areOutdated()) {
      updateEntities(expectedEntities)
    }
    else if (LOG.isDebugEnabled) {
      LOG.debug("Entities are up-to-date (${expectedEntities.size}): ${expectedEntities.map { it.packageJsonParentDirUrl }}")
    }
  }

  private val workspaceModel = project.workspaceModel
  private val virtualFileUrlManager = workspaceModel.getVirtualFileUrlManager()
  /**
   * Snapshot taken once, at construction.
   */
  private val packageJsonFiles = PackageJsonFileManager.getInstance(project).validPackageJsonFiles.toList()

  private fun createPackageJsonEntity(
    packageJson: VirtualFile,
    virtualFileUrlManager: VirtualFileUrlManager,
  ): PackageJsonEntity.Builder {
    val parent = packageJson.parent ?: error("no parent for $packageJson")
    return createPackageJsonEntity(parent.toVirtualFileUrl(virtualFileUrlManager))
  }

  /**
   * Sizes are compared before de-duplication, then as sets of parent URLs. For example, stored [a,
   * b] and expected [a, c] have equal sizes but different sets, so the result is true.
   */
  private fun List<PackageJsonEntity.Builder>.areOutdated(): Boolean {
    val workspaceModelEntities = workspaceModel.getWorkspaceModelEntities()
    if (workspaceModelEntities.size != this.size) {
      return true
    }
    val wrappedWorkspaceModelEntities = workspaceModelEntities.mapTo(HashSet(), ::PackageJsonEntityWrapper)
    val wrappedActualEntities = this.mapTo(HashSet(), ::PackageJsonEntityWrapper)

    return wrappedWorkspaceModelEntities != wrappedActualEntities
  }

  private fun WorkspaceModel.getWorkspaceModelEntities(): List<PackageJsonEntity> =
    getEntities(PackageJsonEntity::class.java, PackageJsonEntity.MyEntitySource)

  /**
   * Selects entities by source first and then keeps only instances of entityClass.
   */
  private fun <T : WorkspaceEntity> WorkspaceModel.getEntities(
    entityClass: Class<T>,
    entitySource: EntitySource,
  ): List<T> =
    currentSnapshot.entitiesBySource { it == entitySource }
      .filter { entityClass.isInstance(it) }
      .map { entityClass.cast(it) }
      .toList()

  // Compares stored entities and builders by their package.json parent directory URL only.
  private class PackageJsonEntityWrapper(fileEntity: Any) {

    private val packageJsonParentDirUrl: VirtualFileUrl

    init {
      val entity = fileEntity as? PackageJsonEntity
      packageJsonParentDirUrl = entity?.packageJsonParentDirUrl
                                ?: (fileEntity as PackageJsonEntity.Builder).packageJsonParentDirUrl
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      // Wrappers are only ever equal to other wrappers.
      if (javaClass != other?.javaClass) return false

      other as PackageJsonEntityWrapper
      return packageJsonParentDirUrl == other.packageJsonParentDirUrl
    }

    // Hashes the same URL that equals compares, so HashSet comparison in areOutdated stays
    // consistent.
    override fun hashCode(): Int {
      return packageJsonParentDirUrl.hashCode()
    }


  }

  /**
   * The builders go into a separate storage. replaceBySource swaps only the entities whose source
   * is MyEntitySource, leaving entities from other sources untouched.
   */
  private fun updateEntities(actualEntities: List<PackageJsonEntity.Builder>) {
    val actualEntitiesStorage = createStorageFrom(actualEntities)

    // The full URL list is built only when debug logging is on; otherwise the description carries
    // just the count.
    val description = if (LOG.isDebugEnabled) {
      "Syncing outdated entities, actual entities (${actualEntities.size}): ${actualEntities.map { it.packageJsonParentDirUrl }}"
    }
    else {
      "Syncing outdated entities, actual entities: ${actualEntities.size}"
    }
    project.service<PackageJsonEntityManager>().updateWorkspaceModel(description) {
      it.replaceBySource({ it == PackageJsonEntity.MyEntitySource }, actualEntitiesStorage)
    }
  }
}
