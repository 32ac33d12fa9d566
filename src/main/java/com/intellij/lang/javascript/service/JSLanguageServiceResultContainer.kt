/*
 * Holds the outcome of a language service run: annotation errors plus the paths of processed and
 * emitted files. The two path lists are copied with toList on construction, so later changes to
 * the caller's lists do not show through. compose merges several containers into one.
 */
package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.containers.ImmutableList
import org.jetbrains.annotations.ApiStatus

class JSLanguageServiceResultContainer(annotationResults: List<JSAnnotationError>,
                                       processedFiles: List<String>,
                                       emittedFiles: List<String>) {
  val processedFiles: List<String>
  val emittedFiles: List<String>
  
  /**
   * @deprecated Use [.getResults]
   */
  @Deprecated("Use getResults()")
  @get:ApiStatus.ScheduledForRemoval
  val annotationResults: ImmutableList<JSAnnotationError>

  init {
    this.processedFiles = processedFiles.toList()
    this.emittedFiles = emittedFiles.toList()
    this.annotationResults = ContainerUtil.immutableList(annotationResults)
  }

  companion object {
    fun compose(containers: List<JSLanguageServiceResultContainer>): JSLanguageServiceResultContainer {
      val myProcessedFiles: MutableList<String> = ArrayList()
      val myEmittedFiles: MutableList<String> = ArrayList()
      val myAnnotationResults: MutableList<JSAnnotationError> = ArrayList()
      // Lists are concatenated in the order the containers are given, keeping duplicates; an empty
      // input list yields a container whose three lists are empty.
      for (container in containers) {
        myProcessedFiles.addAll(container.processedFiles)
        myEmittedFiles.addAll(container.emittedFiles)
        myAnnotationResults.addAll(container.annotationResults)
      }
      return JSLanguageServiceResultContainer(myAnnotationResults, myProcessedFiles, myEmittedFiles)
    }
  }

  /**
   * Returns the same list as the deprecated annotationResults property, under the name callers
   * should use.
   */
  val results: List<JSAnnotationError> get() = annotationResults
}
