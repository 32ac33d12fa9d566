/*
 * Represents one package.json entity as an immutable pair of the package.json's folder and the
 * entity source. The builder's two lateinit fields must both be set before build, or reading them
 * throws UninitializedPropertyAccessException.
 */
package com.intellij.javascript.nodejs.packageJson.workspaceModel

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

internal class PackageJsonEntityImpl(
  override val packageJsonParentDirUrl: VirtualFileUrl,
  override val entitySource: EntitySource,
) : PackageJsonEntity {
  class Builder : ModifiableWorkspaceEntityBase<PackageJsonEntity>(), PackageJsonEntity.Builder {
    override lateinit var entitySource: EntitySource
    override lateinit var packageJsonParentDirUrl: VirtualFileUrl

    override fun build(): PackageJsonEntity = PackageJsonEntityImpl(packageJsonParentDirUrl, entitySource)
  }

  /**
   * Shows only the folder, not the entity source.
   */
  override fun toString(): String = "PackageJsonEntity($packageJsonParentDirUrl)"
}
