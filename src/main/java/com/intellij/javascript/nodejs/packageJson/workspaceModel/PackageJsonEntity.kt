package com.intellij.javascript.nodejs.packageJson.workspaceModel

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * Represents a `package.json` file inside a project.
 */
interface PackageJsonEntity : WorkspaceEntity {
  /**
   * URL of the directory where `package.json` is located.
   */
  val packageJsonParentDirUrl: VirtualFileUrl

  /**
   * Simplest implementation of [EntitySource], which indicates that the entity source of this entity is this Node.js integration.
   */
  object MyEntitySource : EntitySource

  @GeneratedCodeApiVersion(3)
  interface Builder : WorkspaceEntity.Builder<PackageJsonEntity> {
    override var entitySource: EntitySource
    var packageJsonParentDirUrl: VirtualFileUrl
  }

  /**
   * The companion doubles as the entity type, so PackageJsonEntity itself serves as the type
   * reference.
   */
  companion object : EntityType<PackageJsonEntity, PackageJsonEntity.Builder>() {
    /**
     * JvmOverloads gives Java callers a create overload without init.
     */
    @JvmStatic
    @JvmOverloads
    fun create(
      packageJsonParentDirUrl: VirtualFileUrl,
      entitySource: EntitySource,
      init: (PackageJsonEntity.Builder.() -> Unit)? = null,
    ): PackageJsonEntity.Builder {
      // Both required properties are set here; a builder left without them is incomplete when
      // added to storage.
      val builder = builder()
      builder.packageJsonParentDirUrl = packageJsonParentDirUrl
      builder.entitySource = entitySource

      // The optional init block runs after both required fields are assigned, so it can read them
      // or override either one before the builder is returned.
      init?.invoke(builder)

      return builder
    }
  }
}
