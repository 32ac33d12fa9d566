// Stand-in for the Node.js download server, which can't be reached from here: no interpreter can be downloaded, so
// NodeJsCommandLineInspectionProjectConfigurator's configureEnvironment installs none.
package com.intellij.javascript.nodejs.interpreter.download

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.function.Consumer

/** A Node.js that is installed by downloading it. */
interface NodeJsDownloadableInterpreter : NodeJsInterpreter

/** The interpreters that can be downloaded: none here, as no Node.js download can be had. */
class NodeDownloadableInterpreterType private constructor() {
  /**
   * Always false, so getInterpretersIfActive always returns an empty list.
   */
  val isActive: Boolean get() = false

  val interpreters: List<NodeJsDownloadableInterpreter> get() = emptyList()

  fun getInterpretersIfActive(): List<NodeJsDownloadableInterpreter> = if (isActive) interpreters else emptyList()

  companion object {
    // One shared instance; the private constructor keeps it the only one.
    private val INSTANCE = NodeDownloadableInterpreterType()

    @JvmStatic
    fun getInstance(): NodeDownloadableInterpreterType = INSTANCE
  }
}

/** Installs a downloadable Node.js before it is used; here nothing can be downloaded. */
class NodeJsDownloadService private constructor() {
  /** Gives [consumer] the interpreter once it is installed: at once for an installed one. */
  fun ensureInstalled(project: Project?, interpreter: NodeJsInterpreter, consumer: Consumer<NodeJsInterpreter>) {
    // An interpreter that is not downloadable reaches consumer at once, on the calling thread.
    if (interpreter is NodeJsDownloadableInterpreter) Handler.install(interpreter, project) else consumer.accept(interpreter)
  }

  object Handler {
    @JvmStatic
    fun install(interpreter: NodeJsDownloadableInterpreter, project: Project?) {
      // Only logs a warning naming the interpreter; nothing is installed.
      Logger.getInstance(NodeJsDownloadService::class.java).warn(JavaScriptBundle.message("node.download.unavailable", interpreter))
    }
  }

  companion object {
    /**
     * One shared instance; the private constructor keeps it the only one.
     */
    private val INSTANCE = NodeJsDownloadService()

    @JvmStatic
    fun getInstance(): NodeJsDownloadService = INSTANCE
  }
}
