// Stand-in for the IDE platform's WorkspaceModel: the project's entity storage, changed by updates in turn.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager

@Service(Service.Level.PROJECT)
class WorkspaceModel {
  private val virtualFileUrlManager = VirtualFileUrlManager()

  @Volatile
  var currentSnapshot: EntityStorage = MutableEntityStorage.create().toSnapshot()
    private set

  fun getVirtualFileUrlManager(): VirtualFileUrlManager = virtualFileUrlManager

  /**
   * Swaps the snapshot under a lock and tells no listeners, unlike the platform, which needs a
   * write action and publishes the changes.
   */
  @Synchronized
  fun updateProjectModel(description: String, updater: (MutableEntityStorage) -> Unit) {
    val builder = MutableEntityStorage.from(currentSnapshot)
    updater(builder)
    currentSnapshot = builder.toSnapshot()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): WorkspaceModel = project.service()
  }
}

val Project.workspaceModel: WorkspaceModel get() = WorkspaceModel.getInstance(this)

fun VirtualFile.toVirtualFileUrl(virtualFileUrlManager: VirtualFileUrlManager): VirtualFileUrl =
  virtualFileUrlManager.getOrCreateFromUrl("file://$path")
