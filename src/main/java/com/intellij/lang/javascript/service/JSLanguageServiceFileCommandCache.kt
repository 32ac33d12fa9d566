package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers of a service to commands about a file, kept until the file's document changes.
 */
class JSLanguageServiceFileCommandCache(private val service: JSLanguageServiceBase) {
  private class Entry(val stamp: Long, val value: Any?)

  private val myCache = ConcurrentHashMap<Pair<VirtualFile, JSLanguageServiceSimpleCommand>, Entry>()

  /**
   * The answer to the command about the file, asked for when there is none for the current text; null when the
   * service gives none within [timeoutMs].
   */
  fun <T : Any> getOrCompute(file: VirtualFile, command: JSLanguageServiceSimpleCommand, timeoutMs: Int,
                             processor: JSLanguageServiceCommandProcessor<T>): T? {
    /**
     * The document's stamp follows unsaved edits; the file's stamp is used when no document is
     * loaded.
     */
    val stamp = FileDocumentManager.getInstance().getDocument(file)?.modificationStamp ?: file.modificationStamp
    val key = file to command
    /**
     * A stored null answer is returned too, without asking the service again.
     */
    myCache[key]?.takeIf { it.stamp == stamp }?.let {
      @Suppress("UNCHECKED_CAST")
      return it.value as T?
    }
    /**
     * When no command could be sent nothing is stored, and the next call asks again.
     */
    val future = service.sendCommand(command, processor) ?: return null
    val value = JSLanguageServiceUtil.awaitFuture(future, timeoutMs)
    /**
     * Only one answer per file is kept: a new one drops those to other commands about the same
     * file.
     */
    myCache.keys.removeIf { it.first == file }
    /**
     * The stamp was read before sending, so an edit made during the wait makes this entry stale at
     * once.
     */
    myCache[key] = Entry(stamp, value)
    return value
  }
}
