package com.intellij.javascript.nodejs.npm

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.util.NodePackageRef
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.io.File

/**
 * The project's npm: the one installed with its Node.js interpreter.
 */
@Service(Service.Level.PROJECT)
class NpmManager(private val project: Project) {
  val packageRef: NodePackageRef
    get() = NodePackageRef.create(NpmNodePackage(findNpmOf(NodeJsInterpreterManager.getInstance(project).interpreter as? NodeJsLocalInterpreter)))

  /** npm beside the node executable (Windows) or in ../lib/node_modules; "" when there is none. */
  private fun findNpmOf(node: NodeJsLocalInterpreter?): String {
    val bin = node?.let { File(it.interpreterSystemDependentPath).toPath().toRealPath().parent } ?: return ""
    return listOf(bin.resolve("node_modules/npm"), bin.resolveSibling("lib/node_modules/npm"))
      .firstOrNull { it.resolve("package.json").toFile().isFile }?.toString() ?: ""
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): NpmManager = project.service()
  }
}
