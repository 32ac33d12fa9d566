/*
 * Contract for a queue that sends commands to an external language service process and returns
 * answers through futures, consumer callbacks or a suspending call. Nested interfaces cover status
 * reporting, attaching to a process handler and the result of a suspending call. Shared objects
 * hold a logger, a Boolean user-data key and one Gson instance. The shorter executeNoBlocking
 * overloads delegate to the three-argument form, so implementations only have to supply that one.
 */
package com.intellij.lang.javascript.service

import com.google.gson.Gson
import com.intellij.execution.process.ProcessHandler
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.util.Consumer
import com.intellij.util.Functions
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

interface JSLanguageServiceQueue : Disposable, JSLanguageServiceExecutor {
  interface ServiceInfoReporter {
    fun startingError(errorText: String)
    fun setProcess(text: String?)
    val presentableServiceName: String
  }

  interface ProcessConnector {
    fun connectToProcessHandler(handler: ProcessHandler)
    fun disconnectFromProcessHandler(closeAssociatedConsoleView: Boolean)
  }

  interface CommandResult {
    val command: JSLanguageServiceCommand
    val payload: JSLanguageServiceObject
    val answer: JSLanguageServiceAnswer?
    val cancelCommand: (() -> Unit)?
  }

  object Holder {
    @JvmField val LOGGER: Logger = Logger.getInstance(JSLanguageServiceQueue::class.java)
    @JvmField val GENERATED_FILE_MARKER = Key<Boolean>("JS.Language.External.Compiler.Generated.File")
  }

  fun resetCaches()

  object SharedGson {
    // Both converters passed to createGson are identity functions; the Gson is created once, on
    // the first access to SharedGson, and then reused by every caller.
    @JvmField val GSON: Gson = JSLanguageServiceUtil.createGson(Functions.id(), Functions.id())
  }

  /**
   * The cached variant takes a cacheable command and its matching processor, while execute takes a
   * plain command; both return a nullable future whose value may also be null.
   */
  fun <T : Any> executeWithCache(input: JSLanguageServiceCacheableCommand, processor: JSLanguageServiceCacheableCommandProcessor<T>): CompletableFuture<T?>?

  fun <T : Any> execute(command: JSLanguageServiceCommand, processor: JSLanguageServiceCommandProcessor<T>): CompletableFuture<T?>?

  fun executeNoBlocking(command: JSLanguageServiceCommand,
                        answerConsumer: Consumer<in JSLanguageServiceAnswer>?): Future<Void>? {
    // The omitted service-object consumer is passed as null.
    return executeNoBlocking(command, answerConsumer, null)
  }

  fun executeNoBlocking(command: JSLanguageServiceCommand): Future<Void>? {
    // Both consumers are passed as null, so only the returned future reports completion.
    return executeNoBlocking(command, null, null)
  }

  fun executeNoBlocking(command: JSLanguageServiceCommand,
                        answerConsumer: Consumer<in JSLanguageServiceAnswer>?,
                        serviceObjectConsumer: Consumer<in JSLanguageServiceObject>?): Future<Void>?

  suspend fun executeSuspending(command: JSLanguageServiceCommand,
                                serviceObjectConsumer: ((JSLanguageServiceObject) -> Unit)? = null): CommandResult?
}
