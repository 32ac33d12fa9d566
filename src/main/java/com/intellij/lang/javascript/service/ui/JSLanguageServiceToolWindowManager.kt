package com.intellij.lang.javascript.service.ui

import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.openapi.project.Project

/**
 * The tool window of a language service: the errors it reported last, the progress of its current command and the
 * console of its process.
 */
class JSLanguageServiceToolWindowManager(private val project: Project) {
  /**
   * Volatile, so readers on other threads see the last list that was set.
   */
  @Volatile
  var errors: List<JSAnnotationError> = emptyList()
    private set

  @Volatile
  var progressText: String? = null
    private set

  /**
   * StringBuffer synchronizes each append, so prints from several threads do not interleave inside
   * one text.
   */
  private val myConsole = StringBuffer()
  private var myInitialized = false

  val consoleText: String
    get() = myConsole.toString()

  /** Creates the tool window's content once [needInit] allows it. */
  @Synchronized
  fun lazyInit(needInit: () -> Boolean) {
    // needInit is asked only until it first returns true, and never after the project is disposed.
    if (!myInitialized && !project.isDisposed && needInit()) {
      myInitialized = true
    }
  }

  /** Shows the errors; [activate] would bring the tool window to front, which has no meaning without a window. */
  fun logCurrentErrors(errors: List<JSAnnotationError>, activate: Boolean) {
    this.errors = errors
  }

  fun setProgressText(text: String?) {
    progressText = text
  }

  fun print(text: String) {
    myConsole.append(text)
  }

  fun cleanErrorsPanel() {
    errors = emptyList()
  }

  fun resetToolWindow() {
    cleanErrorsPanel()
    partiallyResetToolWindow()
    // Also clears the console text, which partiallyResetToolWindow keeps.
    myConsole.setLength(0)
  }

  fun partiallyResetToolWindow() {
    progressText = null
  }
}
