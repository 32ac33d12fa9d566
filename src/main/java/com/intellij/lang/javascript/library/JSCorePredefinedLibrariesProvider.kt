package com.intellij.lang.javascript.library

import com.intellij.openapi.vfs.VirtualFile

/** The library files the plug-in brings along. */
object JSCorePredefinedLibrariesProvider {
  /** The React typings the plug-in brings: it brings none. */
  @JvmStatic
  fun getReactPredefinedLibraryFiles(): Set<VirtualFile> = emptySet()
}
