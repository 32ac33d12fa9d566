/*
 * Wraps an interpreter, possibly null, that is fixed at creation. resolve ignores its project
 * argument and returns that interpreter.
 */
package com.intellij.javascript.nodejs.interpreter

import com.intellij.execution.ExecutionException
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.project.Project

/**
 * A reference to a Node.js interpreter, as settings keep it.
 */
class NodeJsInterpreterRef private constructor(private val interpreter: NodeJsInterpreter?) {
  fun resolve(project: Project?): NodeJsInterpreter? = interpreter

  /**
   * A null interpreter becomes an ExecutionException with the localized not-found message, so a
   * run fails with a readable error instead of a null.
   */
  @Throws(ExecutionException::class)
  fun resolveNotNull(project: Project?): NodeJsInterpreter =
    resolve(project) ?: throw ExecutionException(JavaScriptBundle.message("node.interpreter.not.found"))

  companion object {
    @JvmStatic
    fun create(interpreter: NodeJsInterpreter?): NodeJsInterpreterRef = NodeJsInterpreterRef(interpreter)
  }
}
