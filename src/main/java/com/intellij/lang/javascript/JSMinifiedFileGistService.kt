/*
 * Caches, for each virtual file, whether its text looks minified, using the platform's persistent
 * gist store. The value is computed lazily by JSMinifiedFileUtil from at most the first mebibyte
 * of text.
 */
package com.intellij.lang.javascript

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.gist.GistManager
import com.intellij.util.gist.VirtualFileGist
import com.intellij.util.io.BooleanDataDescriptor

@Service
class JSMinifiedFileGistService {

  /**
   * The version argument 1 tags the stored values, so if the calculation changes, the version must
   * be raised to drop results computed the old way.
   */
  val gist: VirtualFileGist<Boolean> = GistManager.getInstance().newVirtualFileGist("js.minified.store", 1, BooleanDataDescriptor.INSTANCE) { _, file ->
    JSMinifiedFileUtil.calculateIsMinified(calcFileContent(file))
  }

  companion object {
    /**
     * Resolves the application service on each access rather than holding a reference.
     */
    val instance: JSMinifiedFileGistService get() = service()
  }

  private fun calcFileContent(file: VirtualFile): CharSequence {
    var fileText: CharSequence

    try {
      // at most 1 MiB of the file text is loaded
      fileText = LoadTextUtil.loadText(file, 1048576)
    }
    catch (e: Exception) {
      // Any load failure falls back to empty text, so the calculation still runs and stores a
      // result instead of throwing.
      fileText = ""
    }
    return fileText
  }
}
