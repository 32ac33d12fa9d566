/*
 * Supplies a per-project modification tracker whose count comes from the registered
 * ToleratedChangesDocumentListener, so the count can hold still while a tolerated insertion is
 * being typed. Local file creation, copy, deletion and move events clear any recorded tolerated
 * change. The listener is found lazily through the document listener extension point and cached in
 * a volatile field, which dispose clears.
 */
package com.intellij.lang.javascript.psi.resolve

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileCopyEvent
import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileMoveEvent

import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
class TolerantPsiModificationTrackerService(private val project: Project) : Disposable {
  /**
   * Cached listener. Volatile so other threads see it once it is set; if two first calls race,
   * each does the lookup and one result overwrites the other.
   */
  @Volatile
  private var docListener: ToleratedChangesDocumentListener? = null

  init {
    val fileListener = object : VirtualFileListener {
      override fun fileCreated(event: VirtualFileEvent) {
        resetToleratedChanges()
      }

      override fun fileCopied(event: VirtualFileCopyEvent) {
        resetToleratedChanges()
      }

      override fun fileDeleted(event: VirtualFileEvent) {
        resetToleratedChanges()
      }

      override fun fileMoved(event: VirtualFileMoveEvent) {
        resetToleratedChanges()
      }
    }
    LocalFileSystem.getInstance().addVirtualFileListener(fileListener)
    // Removal is tied to this service's disposal, so the file system stops calling into a disposed
    // service.
    whenDisposed {
      LocalFileSystem.getInstance().removeVirtualFileListener(fileListener)
    }
  }

  /**
   * Each call returns a new tracker object, but every query reads through to the listener, so the
   * count is live rather than a snapshot.
   */
  fun getModificationTracker(): ModificationTracker =
    object : ModificationTracker {
      override fun getModificationCount(): Long =
        getToleratedChangesDocumentListener().getModificationCount(project)
    }

  @ApiStatus.Internal
  fun resetToleratedChanges() {
    getToleratedChangesDocumentListener().reset(project)
  }

  private fun getToleratedChangesDocumentListener() =
    docListener ?: run {
      // first throws if no registered document listener is a ToleratedChangesDocumentListener.
      val listener = ExtensionPointName.create<DocumentListener>("com.intellij.editorFactoryDocumentListener")
        .extensionList
        .first { it is ToleratedChangesDocumentListener }

      (listener as ToleratedChangesDocumentListener).also {
        docListener = it
      }
    }

  override fun dispose() {
    // Only drops the cache; a later call would look the listener up again.
    docListener = null
  }
}
