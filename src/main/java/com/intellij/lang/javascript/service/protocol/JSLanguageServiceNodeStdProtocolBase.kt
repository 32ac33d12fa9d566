package com.intellij.lang.javascript.service.protocol

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Consumer

/**
 * Speaks to a service run by Node.js over its standard streams, one JSON message per line. Requests carry a
 * sequence number, and the answer to a request carries it back as "request_seq". Messages of type "event" go to
 * [eventConsumer]; the first message that is neither an answer nor an event tells that the service is ready and goes
 * to [readyConsumer].
 */
abstract class JSLanguageServiceNodeStdProtocolBase(
  protected val project: Project,
  private val readyConsumer: Consumer<in JsonObject>,
  private val eventConsumer: Consumer<in JSLanguageServiceAnswer>,
) : JSLanguageServiceProtocol {
  /**
   * Sequence numbers start at 1, and each request takes the next one.
   */
  private val mySeq = AtomicLong()
  /**
   * Consumers waiting for an answer, keyed by sequence number. Each one is removed before it is
   * called, so it runs at most once.
   */
  private val myPending = ConcurrentHashMap<Long, JSLanguageServiceAnswerConsumer>()
  /**
   * Opens at the first message that is neither an answer nor an event.
   */
  private val myReady = CountDownLatch(1)
  /**
   * Opens when connect returns, even if it failed, so sendCommand does not wait the full moderate
   * timeout for a process that never started.
   */
  private val myConnected = CountDownLatch(1)
  /**
   * Kept so that a process which ends before it is ready can report why.
   */
  private val myStderr = StringBuilder()
  private var myHandler: ProcessHandler? = null

  @Volatile
  private var myLogName: String? = null

  @Volatile
  override var initializeError: String? = null
    protected set

  private class Token(val seq: Long) : JSLanguageServiceProtocol.CancellationToken

  /**
   * The command line that starts the service, the executable first; null when it can't be started, with
   * [initializeError] telling why.
   */
  protected abstract fun createCommandLine(): List<String>?

  protected open val workingDirectory: File?
    get() = project.basePath?.let(::File)

  override fun connect(): ProcessHandler? = try {
    connectImpl()
  }
  finally {
    myConnected.countDown()
  }

  private fun connectImpl(): ProcessHandler? {
    val commandLine = createCommandLine() ?: return null
    val process = try {
      ProcessBuilder(commandLine).directory(workingDirectory).start()
    }
    catch (e: IOException) {
      initializeError = e.message
      return null
    }
    // The joined command line is only the display name of the handler.
    val handler = OSProcessHandler(process, commandLine.joinToString(" "))
    handler.addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        if (outputType === ProcessOutputTypes.STDOUT) {
          onMessage(event.text.trim())
        }
        else if (outputType === ProcessOutputTypes.STDERR) {
          synchronized(myStderr) { myStderr.append(event.text) }
        }
      }

      override fun processTerminated(event: ProcessEvent) {
        // Only a process that ends before it is ready sets the error, and its stderr is preferred
        // over the exit text.
        if (myReady.count > 0) {
          val stderr = synchronized(myStderr) { myStderr.toString().trim() }
          initializeError = stderr.ifEmpty { "The service process ended: ${event.text}" }
        }
        // Commands still waiting get null instead of waiting out their timeout.
        cancelPending()
      }
    })
    myHandler = handler
    handler.startNotify()
    return handler
  }

  override fun awaitReadyNotification(processHandler: ProcessHandler): Boolean {
    val timeout = JSLanguageServiceUtil.getTimeout()
    // When timeouts are disabled, the timeout is -1 and the deadline is never checked.
    val deadline = System.currentTimeMillis() + timeout
    // Polls every 50 ms so that a process which ends is noticed without waiting for the full
    // timeout.
    while (!myReady.await(50, TimeUnit.MILLISECONDS)) {
      // The ready message may arrive just before the process ends, so the latch is read once more
      // here.
      if (processHandler.isProcessTerminated) return myReady.count == 0L
      if (timeout >= 0 && System.currentTimeMillis() > deadline) return false
    }
    return true
  }

  private fun onMessage(text: String) {
    if (text.isEmpty()) return
    // Logged before parsing, so text that is not a message is logged as well.
    myLogName?.let { LOG.info("$it <- $text") }
    val json = try {
      JsonParser.parseString(text) as? JsonObject
    }
    catch (e: RuntimeException) {
      // Text that is not JSON, or JSON that is not an object, is logged at debug level and
      // dropped.
      null
    } ?: return LOG.debug("Not a service message: $text")
    val answer = JSLanguageServiceAnswer(json)
    // An answer with no seq, or with no pending consumer (cancelled or already answered), is
    // dropped.
    when (answer.getType()) {
      "response" -> answer.getSeq()?.let { myPending.remove(it.toLong())?.consume(answer) }
      "event" -> eventConsumer.accept(answer)
      else -> if (myReady.count > 0) {
        // The latch opens only after readyConsumer has run, so awaitReadyNotification returns
        // after the consumer is done. Later messages of this kind are dropped.
        readyConsumer.accept(json)
        myReady.countDown()
      }
    }
  }

  override fun sendCommand(command: JSLanguageServiceCommand,
                           data: JSLanguageServiceObject,
                           resultConsumer: JSLanguageServiceAnswerConsumer?): JSLanguageServiceProtocol.CancellationToken {
    // Commands may come while the process is being started; they are written once it runs, and the service reads
    // them when it is ready.
    myConnected.await(JSLanguageServiceUtil.getModerateTimeout(), TimeUnit.MILLISECONDS)
    // If the wait timed out before the process started, sending fails here.
    val handler = myHandler ?: throw IOException("The service is not started")
    val seq = mySeq.incrementAndGet()
    // The request carries the command's own timeout, narrowed to Int.
    val request = JSLanguageServiceQueue.SharedGson.GSON.toJsonTree(JSLanguageServiceRequest(command, data, seq, command.timeout.toInt())).asJsonObject
    // a request without arguments has none, rather than empty ones
    if (request.getAsJsonObject("arguments")?.size() == 0) request.remove("arguments")
    val text = request.toString()
    // Registered before the write, so an answer that arrives right after the write finds its
    // consumer.
    if (command.isResponseExpected && resultConsumer != null) myPending[seq] = resultConsumer
    try {
      // Writes are serialized on the handler so that the lines of two requests do not interleave.
      synchronized(handler) {
        val input = handler.processInput ?: throw IOException("The service has no input")
        input.write("$text\n".toByteArray(StandardCharsets.UTF_8))
        input.flush()
      }
      myLogName?.let { LOG.info("$it -> $text") }
    }
    catch (e: IOException) {
      // After a failed write the consumer is taken back and never called; the caller gets the
      // exception instead.
      myPending.remove(seq)
      throw e
    }
    // A command that expects no answer is completed with null once it is written.
    if (!command.isResponseExpected) resultConsumer?.consume(null)
    return Token(seq)
  }

  override fun cancelCommand(cancellationToken: JSLanguageServiceProtocol.CancellationToken?) {
    // This only forgets the consumer: the service is not told, and a late answer is dropped.
    // Tokens that are not of this class are ignored.
    if (cancellationToken is Token) myPending.remove(cancellationToken.seq)
  }

  /** Logs every message to and from the service, under the given name. */
  fun startMessageStreamLogging(name: String) {
    myLogName = name
  }

  fun stopMessageStreamLogging() {
    myLogName = null
  }

  /** No answer will come for the commands still waiting: they get null. */
  private fun cancelPending() {
    // The keys are copied before iterating. remove returning null skips a consumer that a
    // concurrent answer already took.
    for (seq in myPending.keys.toList()) {
      myPending.remove(seq)?.consume(null)
    }
  }

  override fun dispose() {
    cancelPending()
  }

  companion object {
    private val LOG = Logger.getInstance(JSLanguageServiceNodeStdProtocolBase::class.java)
  }
}
