/*
 * Lists the Jest packages offered for a project, adding Angular CLI installs that have the Angular
 * Jest builder beside them to the packages the base descriptor finds.
 */
package com.intellij.javascript.jest

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.javascript.nodejs.util.NodePackageDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlin.text.removeSuffix

class AngularJestPackageDescriptor(
  names: List<String>,
  buildPropertiesIds: Map<String, String>,
  systemIndependentManifestOverride: String?
) : NodePackageDescriptor(names, buildPropertiesIds, systemIndependentManifestOverride) {
  override fun listAvailable(
    project: Project,
    interpreter: NodeJsInterpreter?,
    contextFileOrDirectory: VirtualFile?,
    directDependenciesInsideProject: Boolean
  ): MutableList<NodePackage> {
    val packages = NodePackageDescriptor("@angular/cli")
      .listAvailable(project, interpreter, contextFileOrDirectory, directDependenciesInsideProject, true)
    val result = mutableListOf<NodePackage>()

    // An Angular CLI package counts only if @angular-builders/jest is installed next to it
    for (pkg in packages) {
      // Swaps the trailing package name for the builder's, e.g. "/p/node_modules/@angular/cli"
      // becomes "/p/node_modules/@angular-builders/jest"; a path not ending in "@angular/cli"
      // keeps its text and only gets the suffix appended.
      val path = pkg.systemIndependentPath.removeSuffix("@angular/cli") + "@angular-builders/jest"
      if (LocalFileSystem.getInstance().findFileByPath(path) != null) {
        result.add(pkg)
      }
    }
    // Matching Angular CLI packages come first, and entries found by both lookups are not merged.
    result.addAll(super.listAvailable(project, interpreter, contextFileOrDirectory, directDependenciesInsideProject))

    return result
  }
}
