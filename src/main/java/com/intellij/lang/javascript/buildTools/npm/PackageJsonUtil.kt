package com.intellij.lang.javascript.buildTools.npm

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor

object PackageJsonUtil {
  const val FILE_NAME: String = "package.json"

  /**
   * The result is null for a null, invalid or non-folder dir, and when the package.json there is a
   * folder.
   */
  @JvmStatic
  fun findChildPackageJsonFile(dir: VirtualFile?): VirtualFile? =
    dir?.takeIf { it.isValid && it.isDirectory }?.findChild(FILE_NAME)?.takeIf { !it.isDirectory }

  /** The nearest package.json in the folder of [file] or above it. */
  @JvmStatic
  fun findUpPackageJson(file: VirtualFile): VirtualFile? {
    var found: VirtualFile? = null
    // Returning false stops the walk at the first, nearest match.
    processUpPackageJsonFilesInAllScope(file) { found = it; false }
    return found
  }

  /** Gives the processor each package.json from the folder of [file] up to the root, until it returns false. */
  @JvmStatic
  fun processUpPackageJsonFilesInAllScope(file: VirtualFile, processor: Processor<in VirtualFile>) {
    // A folder starts the walk at itself, and a file at its parent.
    var dir: VirtualFile? = if (file.isDirectory) file else file.parent
    while (dir != null) {
      val packageJson = findChildPackageJsonFile(dir)
      if (packageJson != null && !processor.process(packageJson)) return
      dir = dir.parent
    }
  }
}
