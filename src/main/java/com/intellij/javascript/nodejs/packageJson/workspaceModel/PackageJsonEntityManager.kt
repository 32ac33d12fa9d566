/*
 * Keeps the workspace model's PackageJsonEntity set in step with package.json files that appear in
 * or vanish from the project. A project service listens on the package.json change topic, splits
 * each event batch into created and deleted files, and turns each non-empty list into one queued
 * model update. Each update is recorded in a shared list before it is posted to the EDT, and it is
 * removed in a finally block once it has run, so tests can poll that list until it drains.
 * Entities are keyed by the URL of the package.json's parent directory and tagged with
 * MyEntitySource.
 */
package com.intellij.javascript.nodejs.packageJson.workspaceModel

import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager.CHANGES_TOPIC
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager.PackageJsonChangesListener
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager.PackageJsonEventType
import com.intellij.javascript.nodejs.packageJson.workspaceModel.PackageJsonEntity.MyEntitySource
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.toVirtualFileUrl
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.TestOnly
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource

@Service(Service.Level.PROJECT)
class PackageJsonEntityManager(private val project: Project, private val scope: CoroutineScope) : Disposable {
  /**
   * Ids only label updates in log text; incrementAndGet makes the first id 1.
   */
  private val nextUpdateId = AtomicInteger()
  /**
   * The calling thread and the EDT both write this list, and awaitWorkspaceModelUpdated polls it,
   * so it has to be a thread-safe list.
   */
  private val updates = CopyOnWriteArrayList<WorkspaceModelUpdate>()

  init {
    project.messageBus
      .connect(this)
      .subscribe(
        CHANGES_TOPIC,
        PackageJsonChangesListener { events ->
          val addedPackageJsonFiles = events.filter {
            it.type == PackageJsonEventType.CREATED
          }.map {
            it.file
          }
          val removedPackageJsonFiles = events.filter {
            it.type == PackageJsonEventType.DELETED
          }.map {
            it.file
          }
          // Adds are posted before removals, and invokeLater runs them in posting order, so a file
          // that is both created and deleted in one batch ends up removed.
          addEntities(addedPackageJsonFiles)
          removeEntities(removedPackageJsonFiles)
        }
      )
  }

  /**
   * There is no equals override, so updates.remove takes out exactly this instance even when two
   * updates share a description.
   */
  private class WorkspaceModelUpdate(private val id: Int, private val description: String) {
    override fun toString(): String {
      return "#$id: $description"
    }
  }

  /**
   * Nothing to release here; the service exists as the parent of the message bus connection, which
   * is dropped when the service is disposed.
   */
  override fun dispose() {
  }

  /**
   * [action] is called on the EDT inside `runWriteAction`.
   * The update always runs asynchronously, through `invokeLater`.
   */
  internal fun updateWorkspaceModel(description: String, action: (MutableEntityStorage) -> Unit) {
    @Suppress("SSBasedInspection") val update = WorkspaceModelUpdate(nextUpdateId.incrementAndGet(), description)
    updates.add(update)
    if (LOG.isDebugEnabled) {
      LOG.debug("Starting new workspace model update: '$update', total updates running (${updates.size}): $updates")
    }
    val app = ApplicationManager.getApplication()
    app.invokeLater(
      {
        try {
          // The project may be disposed between posting and running; the update is then skipped,
          // but finally still drops its record so waiters do not hang.
          if (!project.isDisposed) {
            app.runWriteAction {
              project.workspaceModel.updateProjectModel(description) { action(it) }
            }
          }
        }
        finally {
          updates.remove(update)
          if (LOG.isDebugEnabled) {
            LOG.debug("Finished workspace model update: '$update', total updates running: ${updates.size}")
          }
        }
      },
      ModalityState.nonModal()
    )
  }

  @TestOnly
  fun awaitWorkspaceModelUpdated() {
    @Suppress("SSBasedInspection")
    waitForConditionWithTimeout(2.minutes) {
      updates.isEmpty()
    }
  }

  @OptIn(ExperimentalTime::class)
  @TestOnly
  private fun waitForConditionWithTimeout(duration: Duration, condition: () -> Boolean) {
    // The monotonic deadline is not affected by changes to the wall clock.
    val finishMark = TimeSource.Monotonic.markNow() + duration

    while (!condition() && finishMark.hasNotPassedNow()) {
      // On the EDT, queued invokeLater updates could never run while this loop blocks, so it pumps
      // them itself; otherwise the wait would always time out.
      if (ApplicationManager.getApplication().isDispatchThread) {
        UIUtil.dispatchAllInvocationEvents()
      }
      Thread.sleep(5)
    }

    // Checking once more after the loop lets a condition that turns true right at the deadline
    // still pass.
    if (!condition()) {
      throw RuntimeException("Timeout")
    }
  }

  private fun addEntities(packageJsonFiles: List<VirtualFile>) {
    if (packageJsonFiles.isEmpty()) return
    updateWorkspaceModel(description("Add", packageJsonFiles)) { storage ->
      val newEntities = packageJsonFiles.mapNotNull { packageJson ->
        val (packageJsonParentDirUrl, entities) = findEntities(storage, packageJson)
        // A directory that already has an entity gets no new one, so repeated CREATED events make
        // no duplicates. Example: with a/ already known and b/ new, only a builder for b/ is made.
        if (entities.isEmpty()) {
          createPackageJsonEntity(packageJsonParentDirUrl)
        }
        else null
      }
      if (newEntities.isNotEmpty()) {
        // New builders are gathered in a separate storage and merged in a single call.
        @Suppress("SSBasedInspection")
        storage.applyChangesFrom(createStorageFrom(newEntities))
      }
      // Also reached with an empty list, in which case logAction prints nothing.
      logAction("Added", newEntities.map { it.packageJsonParentDirUrl }, storage)
    }
  }

  private fun logAction(actionName: String, entities: List<VirtualFileUrl>, storage: EntityStorage) {
    if (LOG.isDebugEnabled) {
      // Counting entities scans storage, so it only happens when debug logging is on.
      val totalEntities = storage.entitiesBySource { it == MyEntitySource }.toList()
      if (entities.size == 1) {
        LOG.debug("$actionName entity: ${entities.first()}/package.json, total entities: ${totalEntities.size}")
      }
      else if (entities.isNotEmpty()) {
        LOG.debug("$actionName entities: ${entities.map { "$it/package.json" }}, total entities: ${totalEntities.size}")
      }
    }
  }

  private fun removeEntities(packageJsonFiles: List<VirtualFile>) {
    if (packageJsonFiles.isEmpty()) return
    updateWorkspaceModel(description("Remove", packageJsonFiles)) { storage ->
      for (packageJson in packageJsonFiles) {
        val (_, entities) = findEntities(storage, packageJson)
        if (entities.isEmpty()) {
          // A delete with no matching entity is only logged; it does not fail the update.
          LOG.info("Removing ${packageJson.path}, but no such entity found")
        }
        else {
          // Every matching entity is removed, duplicates included.
          entities.forEach { storage.removeEntity(it) }
          logAction("Remove", entities.map { it.packageJsonParentDirUrl }, storage)
        }
      }
    }
  }

  private fun description(action: String, packageJsonFiles: List<VirtualFile>): String {
    // Paths are relative to the parent of the guessed project dir, so they start with its name:
    // /w/proj/a/package.json under /w/proj becomes proj/a/package.json. The absolute path is used
    // when there is no such dir or no relative path.
    val rootParent = project.guessProjectDir()?.parent
    val paths = packageJsonFiles.map { packageJson ->
      rootParent?.let {
        VfsUtilCore.findRelativePath(it, packageJson, '/') ?: packageJson.path
      } ?: packageJson.path
    }
    return if (paths.size == 1) "$action ${paths.first()}" else "$action $paths"
  }

  private fun findEntities(
    storage: MutableEntityStorage,
    packageJson: VirtualFile
  ): Pair<VirtualFileUrl, List<PackageJsonEntity>> {
    // Throws IllegalStateException for a file that has no parent directory.
    val packageJsonParentDir: VirtualFile = checkNotNull(packageJson.parent) {
      "no parent for $packageJson"
    }
    val packageJsonParentDirUrl = packageJsonParentDir.toVirtualFileUrl(project.workspaceModel.getVirtualFileUrlManager())
    // The URL index can return other entity kinds that point at the same URL, so results are
    // narrowed to PackageJsonEntity with a matching parent dir URL.
    val entities = storage.getVirtualFileUrlIndex()
      .findEntitiesByUrl(packageJsonParentDirUrl)
      .filterIsInstance<PackageJsonEntity>()
      .filter { it.packageJsonParentDirUrl == packageJsonParentDirUrl }
      .toList()
    // The URL is returned even when no entity matches, so addEntities can create one for it.
    return packageJsonParentDirUrl to entities
  }
}

internal val LOG = Logger.getInstance(PackageJsonEntityManager::class.java)

@Suppress("RedundantSuppression", "SSBasedInspection") // need PackageJsonEntity.create(...)
internal fun createPackageJsonEntity(packageJsonParentDirUrl: VirtualFileUrl): PackageJsonEntity.Builder =
  PackageJsonEntity.create(packageJsonParentDirUrl, MyEntitySource)

@Suppress("SSBasedInspection")
internal fun createStorageFrom(entities: List<WorkspaceEntity.Builder<out WorkspaceEntity>>): MutableEntityStorage =
  MutableEntityStorage.create().apply {
    entities.forEach { addEntity(it) }
  }
