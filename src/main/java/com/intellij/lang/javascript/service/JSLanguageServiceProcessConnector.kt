/*
 * Forwards the text a service process writes to its error stream to the tool window console,
 * prefixing each piece with the console id in brackets. The listener stays on every handler it was
 * added to, but prints only while its handler is still the current one.
 */
package com.intellij.lang.javascript.service

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/**
 * Shows what a service process writes to its error stream in the console [consoleId] of the service's tool window.
 */
class JSLanguageServiceProcessConnector(
  private val project: Project,
  private val consoleId: String,
  private val manager: JSLanguageServiceToolWindowManager,
) : JSLanguageServiceQueue.ProcessConnector {
  /**
   * Volatile, so a connect or disconnect is seen by listeners that run on other threads.
   */
  @Volatile
  private var myHandler: ProcessHandler? = null

  override fun connectToProcessHandler(handler: ProcessHandler) {
    myHandler = handler
    handler.addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        if (myHandler === handler && outputType === ProcessOutputTypes.STDERR) manager.print("[$consoleId] ${event.text}")
      }
    })
  }

  override fun disconnectFromProcessHandler(closeAssociatedConsoleView: Boolean) {
    myHandler = null
    if (closeAssociatedConsoleView && !project.isDisposed) manager.resetToolWindow()
  }
}
