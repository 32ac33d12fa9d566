/*
 * Writes one info log line for each triggerServiceFirstStart call, with the service class's simple
 * name and the project's string form; @JvmStatic lets Java callers use it directly.
 */
package com.intellij.lang.javascript.service

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * Usage statistics of the language services.
 */
object JSLanguageServiceUsagesCollector {
  private val LOG = Logger.getInstance(JSLanguageServiceUsagesCollector::class.java)

  @JvmStatic
  fun triggerServiceFirstStart(project: Project, serviceClass: Class<*>) {
    LOG.info("First start of ${serviceClass.simpleName} in $project")
  }
}
