/*
 * Project service that points at the npm package installed with the project's interpreter.
 * packageRef is recomputed on every read by looking up the global npm package for the manager's
 * current interpreter. Setting a new interpreter reference therefore changes the npm used.
 */
package com.intellij.javascript.nodejs.npm

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.util.NodePackageDescriptor
import com.intellij.javascript.nodejs.util.NodePackageRef
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The project's npm: the one installed with its Node.js interpreter.
 */
@Service(Service.Level.PROJECT)
class NpmManager(private val project: Project) {
  val packageRef: NodePackageRef
    get() = NodePackageRef.create(NpmNodePackage(NodePackageDescriptor.findGlobalPackage(NodeJsInterpreterManager.getInstance(project).interpreter, "npm")?.path ?: ""))

  companion object {
    @JvmStatic
    fun getInstance(project: Project): NpmManager = project.service()
  }
}
