package com.intellij.lang.javascript.frameworks.modules

import com.google.gson.JsonParser
import com.intellij.lang.typescript.modules.TypeScriptNodeSearchProcessor
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

/** Finds the file a module path names, as Node.js and TypeScript do. */
object JSExactFileReference {
  /** The entry file of the package in [directory]: the first one a package.json field of [processor] names, else its index. */
  @JvmStatic
  fun resolveForNpmPackages(directory: VirtualFile, processor: TypeScriptNodeSearchProcessor): VirtualFile? {
    val packageJson = directory.findChild("package.json")?.let {
      // A package.json that cannot be read, or is not an object, counts as absent, so only the
      // index is tried.
      runCatching { JsonParser.parseString(String(it.contentsToByteArray(), Charsets.UTF_8)).asJsonObject }.getOrNull()
    }
    return processor.packageJsonFields.asSequence()
             .mapNotNull { field -> packageJson?.get(field)?.takeIf { it.isJsonPrimitive }?.asString }
             .firstNotNullOfOrNull { resolveFile(directory, it, processor) }
           ?: resolveFile(directory, "index", processor)
  }

  /**
   * The file [path] names from [directory]: with an extension of [processor] in place of a JavaScript one or
   * added, as it is when it has such an extension or is JSON, or the entry file of the package folder it names.
   */
  @JvmStatic
  fun resolveFile(directory: VirtualFile, path: String, processor: TypeScriptNodeSearchProcessor): VirtualFile? {
    fun find(name: String) = VfsUtil.findRelativeFile(directory, *FileUtil.splitPath(name).toTypedArray())
    // A path with a JavaScript extension also tries its stem. For example, "./a.js" with the
    // extensions .ts and .d.ts tries a.ts, a.d.ts, a.js.ts, then a.js.d.ts.
    val stem = JS_EXTENSIONS.firstOrNull(path::endsWith)?.let(path::removeSuffix)
    val names = stem?.let { processor.extensions.map(stem::plus) }.orEmpty() +
                listOf(path).filter { p -> (processor.extensions + ".json").any(p::endsWith) } + processor.extensions.map(path::plus)
    return names.firstNotNullOfOrNull { name -> find(name)?.takeIf { !it.isDirectory } }
           ?: find(path)?.takeIf { it.isDirectory && it != directory }?.let { resolveForNpmPackages(it, processor) }
  }

  private val JS_EXTENSIONS = listOf(".js", ".jsx", ".mjs", ".cjs")
}
