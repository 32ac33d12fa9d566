package com.intellij.lang.typescript.tsconfig

import com.intellij.lang.typescript.library.TypeScriptLibraryProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** Brings the TypeScript libraries up to date once configs have changed. */
@Service(Service.Level.PROJECT)
class TypeScriptConfigLibraryUpdater(private val project: Project) {
  /**
   * Dropping the library provider's cache is all an update does here.
   */
  fun queueToUpdate() = TypeScriptLibraryProvider.getService(project).dropCache()
}
