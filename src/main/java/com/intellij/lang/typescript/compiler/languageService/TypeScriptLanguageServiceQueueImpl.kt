package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceQueueImpl
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * The queue of one TypeScript service process, with the state of that process; the state goes with the queue.
 */
class TypeScriptLanguageServiceQueueImpl(
  project: Project,
  protocol: JSLanguageServiceProtocol,
  connector: JSLanguageServiceQueue.ProcessConnector?,
  reporter: JSLanguageServiceQueue.ServiceInfoReporter,
  cache: TypeScriptLanguageServiceCache,
  val serverState: TypeScriptServerState,
) : JSLanguageServiceQueueImpl(project, protocol, connector, reporter, cache) {
  /**
   * The queue is the parent of the state, so disposing the queue disposes the state too; the state
   * cannot outlive the queue.
   */
  init {
    Disposer.register(this, serverState)
  }
}
