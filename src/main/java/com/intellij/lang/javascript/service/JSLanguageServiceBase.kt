/*
 * Narrows the async language service base to one whose process is a `JSLanguageServiceQueue`, and
 * exposes command sending on top of it. Every send goes through `getProcess()`. When that returns
 * null, the blocking and suspending sends return null and the fire-and-forget send does nothing.
 * Creation state and the creation error are read through `getProcessIfCreated()`.
 */
package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.linter.LinterLanguageServiceClient
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture
import org.jetbrains.annotations.TestOnly

abstract class JSLanguageServiceBase : JSAsyncLanguageServiceBase, LinterLanguageServiceClient {

  /**
   * Volatile, so a reporter swapped in by a test is visible to other threads without locking.
   */
  @JvmField
  @Volatile
  protected var myDefaultReporter: JSLanguageServiceInfoReporter = createDefaultReporter()

  var defaultReporter: JSLanguageServiceInfoReporter
    get() = myDefaultReporter
    @TestOnly
    set(value) {
      this.myDefaultReporter = value
    }

  constructor(project: Project) : super(project)

  constructor(project: Project, consoleId: String) : super(project, consoleId)

  /**
   * The processor turns the raw answer into `T`. The future completes with that value, or with
   * null when the processor yields nothing.
   */
  fun <T : Any> sendCommand(command: JSLanguageServiceSimpleCommand, processor: JSLanguageServiceCommandProcessor<T>): CompletableFuture<T?>? {
    return getProcess()?.execute(command, processor)
  }

  fun sendCommand(command: JSLanguageServiceSimpleCommand) {
    // Does not wait for or return any answer.
    getProcess()?.executeNoBlocking(command)
  }

  suspend fun sendCommandSuspending(command: JSLanguageServiceSimpleCommand): JSLanguageServiceQueue.CommandResult? {
    return getProcess()?.executeSuspending(command)
  }

  abstract override fun createLanguageServiceQueue(): JSLanguageServiceQueue?

  override fun getProcess(): JSLanguageServiceQueue? {
    // This cast and the one below keep the base class's process typed as the queue returned by
    // `createLanguageServiceQueue`.
    return super.getProcess() as JSLanguageServiceQueue?
  }

  override fun getProcessIfCreated(): JSLanguageServiceQueue? {
    return super.getProcessIfCreated() as JSLanguageServiceQueue?
  }

  override fun getServiceCreationError(): String? {
    // Null when no queue exists yet; otherwise whatever start error the queue recorded.
    return getProcessIfCreated()?.startErrorMessage
  }

  override fun isServiceCreated(): Boolean {
    return getProcessIfCreated() != null
  }
}
