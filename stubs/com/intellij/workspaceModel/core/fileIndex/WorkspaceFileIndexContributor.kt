// Stand-in for the IDE platform's workspace file index contributors: the file sets (here excluded roots) an
// entity adds to the index.
package com.intellij.workspaceModel.core.fileIndex

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

interface WorkspaceFileIndexContributor<E : WorkspaceEntity> {
  val entityClass: Class<E>

  fun registerFileSets(entity: E, registrar: WorkspaceFileSetRegistrar, storage: EntityStorage)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<WorkspaceFileIndexContributor<*>> = ExtensionPointName.create("com.intellij.workspaceModel.fileIndexContributor")
  }
}

fun interface WorkspaceFileSetRegistrar {
  fun registerExcludedRoot(excludedRoot: VirtualFileUrl, entity: WorkspaceEntity)
}
