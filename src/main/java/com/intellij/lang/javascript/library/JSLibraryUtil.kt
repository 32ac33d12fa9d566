package com.intellij.lang.javascript.library

import com.intellij.openapi.vfs.VirtualFile

/** Where JavaScript libraries are installed. */
object JSLibraryUtil {
  /** The node_modules folder where modules imported from [context] are looked up first: the nearest from its folder up. */
  @JvmStatic
  fun findUpClosestNodeModulesResolveRoot(context: VirtualFile): VirtualFile? =
    generateSequence(if (context.isDirectory) context else context.parent) { it.parent }
      .firstNotNullOfOrNull { dir -> dir.findChild("node_modules")?.takeIf { it.isDirectory } }

  /** Whether a folder named [name] is on the path of [file], below [root] if given. */
  @JvmStatic
  fun hasDirectoryInPath(file: VirtualFile, name: String, root: VirtualFile?): Boolean =
    generateSequence(file.parent) { it.parent }.takeWhile { it != root }.any { it.name == name }
}
