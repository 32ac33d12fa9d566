/*
 * Project-level service holding the interpreter reference that new Jest configurations and the npm
 * lookup read. interpreter resolves that reference on every read, so it is null when no node was
 * found.
 */
package com.intellij.javascript.nodejs.interpreter

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The project's Node.js interpreter; at first the node found on the PATH.
 */
@Service(Service.Level.PROJECT)
class NodeJsInterpreterManager(private val project: Project) {
  /**
   * PATH is searched once, when the service is created; a node installed later is seen only after
   * this reference is set.
   */
  var interpreterRef: NodeJsInterpreterRef = NodeJsInterpreterRef.create(NodeJsLocalInterpreter.findOnPath())

  val interpreter: NodeJsInterpreter? get() = interpreterRef.resolve(project)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): NodeJsInterpreterManager = project.service()
  }
}
