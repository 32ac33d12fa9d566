package com.intellij.lang.javascript.config.graph

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import it.unimi.dsi.fastutil.ints.IntSet

/** The files an import graph starts from, and the files each file imports. */
class JSFileImports(val roots: Collection<VirtualFile>, val importsOf: (VirtualFile) -> Collection<VirtualFile>)

/** The files reachable from the roots of [imports] through imports, found once, on first use. */
class JSImportGraph(private val imports: JSFileImports) {
  /**
   * Null until initialize has walked the graph. Volatile, so a reader outside the lock sees the
   * finished set.
   */
  @Volatile
  private var files: Set<VirtualFile>? = null
  private var ids: IntSet = IntOpenHashSet()

  /** Finds the files unless found before; with [checkCanceled], stops when the current progress is cancelled. */
  @JvmOverloads
  @Synchronized
  fun initialize(checkCanceled: Boolean = false) {
    if (files != null) return
    val result = LinkedHashSet<VirtualFile>()
    val queue = ArrayDeque(imports.roots)
    while (queue.isNotEmpty()) {
      if (checkCanceled) ProgressManager.checkCanceled()
      val file = queue.removeFirst()
      // A file seen before is skipped, so import cycles end the walk and each file's imports are
      // asked for once.
      if (result.add(file)) queue.addAll(imports.importsOf(file))
    }
    // The ids are filled before files is set, so a caller that sees files non-null also sees the
    // ids. Every file without an id adds 0.
    ids = IntOpenHashSet().apply { result.forEach { add(getFileId(it)) } }
    files = result
  }

  val nodes: Set<VirtualFile>
    get() {
      initialize()
      return files!!
    }

  fun containsFile(file: VirtualFile): Boolean = file in nodes

  fun containsId(id: Int): Boolean {
    initialize()
    return ids.contains(id)
  }

  companion object {
    /** The number that names a file in this process; 0 for a file without one. */
    @JvmStatic
    fun getFileId(file: VirtualFile): Int = (file as? VirtualFileWithId)?.id ?: 0
  }
}
