/*
 * Sends commands to a JS language service process and serializes access to a shared command cache
 * through cacheSyncLock. Three entry styles share one path. executeSuspending runs the work in
 * commandCoroutineScope and waits on a Mutex. executeWithCache and execute lock the cache on the
 * calling thread, then wait on a CountDownLatch inside await on myExecutorService.
 * executeNoBlocking hands the answer to a consumer instead of waiting. When no cached value
 * answers a command, each path asks myCacheData for the object to send (null means nothing to
 * send), sends it while still holding the lock, and releases the lock without waiting for the
 * answer. A thread-local flag stops processors and callbacks from taking the lock again, and low
 * memory clears the cache data.
 */
package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.service.JSLanguageServiceExecutor.State
import com.intellij.lang.javascript.service.JSLanguageServiceQueue.CommandResult
import com.intellij.lang.javascript.service.JSLanguageServiceQueue.Holder.LOGGER
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswerConsumer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.LowMemoryWatcher
import com.intellij.util.Consumer
import io.opentelemetry.api.trace.Span
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.function.BiFunction
import java.util.function.Supplier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout

open class JSLanguageServiceQueueImpl(
  project: Project,
  protocol: JSLanguageServiceProtocol,
  connector: JSLanguageServiceQueue.ProcessConnector?,
  reporter: JSLanguageServiceQueue.ServiceInfoReporter,
  private val myCacheData: JSLanguageServiceCacheData,
) : JSLanguageServiceExecutorImpl(project, protocol, connector, reporter), JSLanguageServiceQueue {
  /**
   * Holds true on the current thread while an answer processor or afterSendData consumer runs;
   * lockCacheCancellable throws when it sees true, so such code cannot wait for cacheSyncLock
   * there.
   */
  private val preventCacheLock = ThreadLocal<Boolean>()

  init {
    // The queue itself is the parent disposable, so the low-memory listener stays registered only
    // as long as the queue.
    LowMemoryWatcher.register({ this.resetCaches() }, this)
  }


  /**
   * Called directly and by the low-memory watcher; it drops cached data only and does not touch
   * the lock.
   */
  override fun resetCaches() {
    myCacheData.clear()
  }

  /**
   * Counts the command as an action from start to end through startAction and endAction, and
   * returns what sendCommandCancellable yields. That work runs in commandCoroutineScope under this
   * span. Any exception, cancellation included, is logged at trace level and rethrown.
   */
  override suspend fun executeSuspending(
    command: JSLanguageServiceCommand,
    serviceObjectConsumer: ((JSLanguageServiceObject) -> Unit)?,
  ): CommandResult? = withScopedServiceTraceSpan("executeSuspending") { serverTraceSpan ->
    checkCanceled()

    startAction(command)
    try {
      try {
        if (LOGGER.isTraceEnabled) {
          LOGGER.trace("${getCurrentThreadDebugInfo()} Offloading ${getDebugString(command)} to service coroutine")
        }
        // The caller's job is captured before launching, so its completion can cancel the detached
        // async below.
        val parentJob = currentCoroutineContext().job
        val deferred = commandCoroutineScope.async {
          withScopedParentTraceSpan(serverTraceSpan) {
            sendCommandCancellable(command, serviceObjectConsumer)
          }
        }
        // The async job runs in commandCoroutineScope, not as a child of the caller. Without this
        // hook, cancelling the caller would leave the command running. The hook is removed once the
        // command ends, so the caller's job holds no finished command.
        val parentCompletionHandle = parentJob.invokeOnCompletion {
          if (it != null) {
            deferred.cancel(CancellationException("Cancel because of parent job", it))
          }
        }
        deferred.invokeOnCompletion { parentCompletionHandle.dispose() }
        deferred.await().also {
          if (LOGGER.isTraceEnabled) {
            LOGGER.trace("${getCurrentThreadDebugInfo()} Command ${getDebugString(command)} executed successfully")
          }
        }
      }
      catch (e: Exception) {
        if (LOGGER.isTraceEnabled) {
          LOGGER.trace("${getCurrentThreadDebugInfo()} Command ${getDebugString(command)} execution ended with exception $e")
        }
        throw e
      }
    }
    finally {
      endAction()
    }
  }

  /**
   * Holds the cache lock only while the object is built and sent, then suspends on
   * serviceAnswerMutex until the answer callback releases it. Returns null when there is nothing
   * to send, when the service is no longer STARTED, or when an IOException or other
   * non-cancellation error occurs. Cancellation is rethrown after the remote command is cancelled.
   */
  @Suppress("SuspendFunctionWithMutexParameter")
  private suspend fun sendCommandCancellable(
    command: JSLanguageServiceCommand,
    serviceObjectConsumer: ((JSLanguageServiceObject) -> Unit)?,
  ): CommandResult? {
    // Declared outside the try so the catch blocks can cancel a command that was already sent; it
    // stays null when the failure comes before sendData, and cancelCommand then does nothing.
    var cancellationToken: JSLanguageServiceProtocol.CancellationToken? = null
    // Set only after lock(command) returns, so the finally block never unlocks a lock this call
    // did not take, for example when waiting for the lock was cancelled.
    var cacheWasLocked = false

    if (LOGGER.isDebugEnabled) {
      LOGGER.debug("${getCurrentThreadDebugInfo()} Start sendCommandCancellable for ${getDebugString(command)}")
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    return try {
      checkCanceled()

      // Created already locked, so the lock() call further down suspends until the answer callback
      // unlocks it; ref is set before that unlock, so the answer is visible once lock() returns.
      val serviceAnswerMutex = Mutex(true)
      val ref = AtomicReference<JSLanguageServiceAnswer?>()

      val serviceObject = try {
        withScopedServiceTraceSpan("wait for cache lock") {
          if (LOGGER.isTraceEnabled) {
            LOGGER.trace("${getCurrentThreadDebugInfo()} Trying to lock cache from suspend context for ${getDebugString(command)}")
          }
          cacheSyncLock.lock(command)
          cacheWasLocked = true
          if (LOGGER.isTraceEnabled) {
            LOGGER.trace("${getCurrentThreadDebugInfo()} Cache locked from suspend context for ${getDebugString(command)}")
          }
        }

        val updatedObject = withServiceTraceSpan("updateCacheAndGetServiceObject") {
          updateCacheAndGetServiceObject(command)
        }

        if (updatedObject == null) {
          if (LOGGER.isDebugEnabled) {
            LOGGER.debug("${getCurrentThreadDebugInfo()} ${getDebugString(command)} - nothing to send")
          }
          // Returning here still runs the finally block below, which releases the cache lock.
          return null
        }

        cancellationToken = sendData(command, updatedObject) { message ->
          ref.set(message)
          serviceAnswerMutex.unlock()
        }
        // The consumer sees the sent object while the cache lock is still held.
        serviceObjectConsumer?.invoke(updatedObject)
        updatedObject
      }
      finally {
        if (cacheWasLocked) {
          // When the lock has already been released elsewhere, only an error is logged and no
          // unlock is attempted.
          if (!cacheSyncLock.isLocked) {
            LOGGER.error("${getCurrentThreadDebugInfo()} Cache already unlocked from suspend context during ${getDebugString(command)}")
          }
          else {
            try {
              cacheSyncLock.unlock(command)
              if (LOGGER.isTraceEnabled) {
                LOGGER.trace("${getCurrentThreadDebugInfo()} Cache unlocked from suspend context after ${getDebugString(command)}")
              }
            }
            catch (e: Exception) {
              LOGGER.error("${getCurrentThreadDebugInfo()} Failed to unlock cache from suspend context during ${getDebugString(command)}", e)
              throw e
            }
          }
        }
      }

      if (LOGGER.isTraceEnabled) {
        LOGGER.trace("${getCurrentThreadDebugInfo()} Waiting for Language Service answer for ${getDebugString(command)}")
      }
      try {
        // Suspends until the answer arrives. If the coroutine is cancelled while waiting,
        // including by a timeout in an enclosing withTimeout, the catch below cancels the remote
        // command. Only a TimeoutCancellationException is logged as an error.
        serviceAnswerMutex.lock()
        if (LOGGER.isDebugEnabled) {
          LOGGER.debug("${getCurrentThreadDebugInfo()} Language Service answer was received for ${getDebugString(command)}")
        }
      }
      catch (e: Throwable) {
        if (e is TimeoutCancellationException) {
          LOGGER.error("${getCurrentThreadDebugInfo()} Failed to process command ${command.command} - timed out", e)
        }
        cancelCommand(command, cancellationToken)
        throw e
      }
      val answer = ref.get()

      // An answer that arrives after the service left STARTED is dropped and null is returned.
      if (state == State.STARTED) {
        answer?.logIfError()
        // A cancel callback is offered only to fire-and-forget commands: isResponseExpected=false
        // with isCancellable=true yields a lambda that cancels through the token, and every other
        // combination yields null.
        CommandResultData(command, serviceObject, answer, if (!command.isResponseExpected && command.isCancellable) {
          { cancelCommand(command, cancellationToken) }
        }
        else null)
      }
      else null

    }
    catch (e: IOException) {
      // I/O failures are logged and the command cancelled only while the service still runs;
      // otherwise the result is quietly null.
      if (state == State.STARTED) {
        LOGGER.error(e.message, e)
        cancelCommand(command, cancellationToken)
      }
      null
    }
    catch (err: Throwable) {
      cancelCommand(command, cancellationToken)
      // Control-flow and coroutine cancellation propagate so the caller sees its own cancellation;
      // any other error is logged and turned into null.
      if (err is ControlFlowException || err is CancellationException) {
        if (LOGGER.isDebugEnabled) {
          LOGGER.debug("${getCurrentThreadDebugInfo()} sendCommandCancellable was interrupted by ${err::class.java}: ${getDebugString(command)}")
        }
        throw err
      }
      else {
        LOGGER.error(err.message, err)
      }
      null
    }
  }

  /**
   * Does nothing without a token, which means nothing was sent, or when the service is not
   * STARTED; commands that are not cancellable are only logged.
   */
  private fun cancelCommand(
    command: JSLanguageServiceCommand,
    cancellationToken: JSLanguageServiceProtocol.CancellationToken?,
  ) {
    if (cancellationToken == null || state != State.STARTED) {
      return
    }

    if (command.isCancellable) {
      if (LOGGER.isDebugEnabled) {
        LOGGER.debug("${getCurrentThreadDebugInfo()} Cancelling command: ${getDebugString(command)}")
      }
      protocol.cancelCommand(cancellationToken)
    }
    else {
      if (LOGGER.isDebugEnabled) {
        LOGGER.debug("${getCurrentThreadDebugInfo()} Command ${getDebugString(command)} cannot be cancelled")
      }
    }
  }

  /**
   * The supplier runs under the cache lock. On a hit, the processFromCache result comes back as an
   * already completed future. On a miss, or when processFromCache returns null, the command is
   * sent and process handles the answer; executeBlocking then stores the result because the input
   * is cacheable.
   */
  override fun <T : Any> executeWithCache(input: JSLanguageServiceCacheableCommand,
                                    processor: JSLanguageServiceCacheableCommandProcessor<T>)
    : CompletableFuture<T?>? {

    return executeBlocking("executeWithCache", input,
                           {
                             val valueFromCache = myCacheData.getValueFromCache<T>(input)
                             if (valueFromCache != null) {
                               if (LOGGER.isDebugEnabled) {
                                 LOGGER.debug("Used service cache $input")
                               }
                               withServiceTraceSpan("processFromCache") {
                                 processor.processFromCache(input, valueFromCache)
                               }
                             }
                             else null
                           },
                           { obj, answer -> processor.process(input, obj, answer) })
  }

  /**
   * Same blocking path with no cache lookup; the result is stored in the cache only if the command
   * also implements JSLanguageServiceCacheableCommand.
   */
  override fun <T : Any> execute(command: JSLanguageServiceCommand,
                           processor: JSLanguageServiceCommandProcessor<T>): CompletableFuture<T?>? {
    return executeBlocking("execute", command,
                           null,
                             { obj, answer -> processor.process(obj, answer) })
  }

  /**
   * Locks the cache on the caller's thread, builds the object, and hands the send to
   * myExecutorService. The lock is released when that future completes, whether or not the send
   * ran. Returns null when there is nothing to send or the executor refuses the task. The answer
   * reaches answerConsumer later through the protocol callback.
   */
  override fun executeNoBlocking(
    command: JSLanguageServiceCommand,
    answerConsumer: Consumer<in JSLanguageServiceAnswer>?,
    serviceObjectConsumer: Consumer<in JSLanguageServiceObject>?,
  ): Future<Void>? {

    val executeSpan =
      serviceTraceSpanBuilder(javaClass, "executeNoBlocking ${command.command}").startSpan()

    lockCacheCancellable(command)
    try {
      val serviceObject = withServiceTraceSpan("updateCacheAndGetServiceObject") {
        updateCacheAndGetServiceObject(command)
      }

      if (serviceObject == null) {
        if (LOGGER.isDebugEnabled) {
          LOGGER.debug("${getCurrentThreadDebugInfo()} Execute no-blocking - nothing to send for ${getDebugString(command)}")
        }
        unlockCache(command)
        return null
      }

      // Errors inside the task are not rethrown: IOExceptions are logged at debug level,
      // cancellation is silent, anything else is logged as an error, and the future completes with
      // null.
      val future = supplyAsyncAndEndServiceSpanOnComplete(executeSpan, {

        try {
          if (state == State.STARTED) {
            executeNoBlockingImpl(command, answerConsumer, serviceObjectConsumer, serviceObject, executeSpan)
          }
        }
        catch (e: IOException) {
          LOGGER.debug(e.message, e)
        }
        catch (throwable: Throwable) {
          if (throwable is ControlFlowException || throwable is CancellationException) {
            //suppress - no logging
          }
          else {
            LOGGER.error(throwable.message, throwable)
          }
        }
        return@supplyAsyncAndEndServiceSpanOnComplete null
      }, myExecutorService)

      // The lock stays held while executeNoBlockingImpl sends on the executor thread, as sendData
      // requires. Because generic types are erased, this cast only checks that the object is a
      // Future.
      @Suppress("UNCHECKED_CAST")
      return future.whenComplete { _, _ -> unlockCache(command) } as? Future<Void>

    }
    catch (exception: RejectedExecutionException) {
      // The executor refused the task, so nothing was sent and whenComplete was never attached;
      // the lock and the span must be released here.
      unlockCache(command)
      LOGGER.debug(exception.message, exception)
      executeSpan.end()
      return null
    }
    catch (ex: Throwable) {
      unlockCache(command)
      executeSpan.end()
      throw ex
    }
  }

  /**
   * Runs on the executor thread while the lock taken by executeNoBlocking is still held.
   * startAction is paired with the endAction in the answer callback, so the action stays counted
   * until the answer arrives.
   */
  private fun executeNoBlockingImpl(command: JSLanguageServiceCommand,
                                    consumer: Consumer<in JSLanguageServiceAnswer>?,
                                    afterSendData: Consumer<in JSLanguageServiceObject>?,
                                    serviceObject: JSLanguageServiceObject,
                                    executeSpan: Span): JSLanguageServiceProtocol.CancellationToken {
    val startTime = System.currentTimeMillis()

    if (LOGGER.isDebugEnabled) {
      LOGGER.debug("${getCurrentThreadDebugInfo()} Send data no-blocking for: ${getDebugString(command)}")
    }

    startAction(command)
    val cancellationToken = sendData(command, serviceObject) { message: JSLanguageServiceAnswer? ->
      try {
        endAction()
        // endAction and the span end run for every answer; the consumer gets only non-null answers
        // that arrive while the service is STARTED.
        if (state == State.STARTED && message != null) {
          message.logIfError()

          consumer?.consume(message)

          if (LOGGER.isDebugEnabled) {
            val processingTime = System.currentTimeMillis() - startTime
            LOGGER.debug("${getCurrentThreadDebugInfo()} " +
                         "Total process queue non-blocking command ${getDebugString(command)} time, millis: $processingTime")
          }
        }
      }
      finally {
        executeSpan.end()
      }
    }

    // afterSendData runs under preventCacheLock and before the executor future completes, so
    // before executeNoBlocking releases the cache lock.
    if (afterSendData != null) {
      withServiceTraceSpan("afterSendDataConsumer") {
        preventCacheLock {
          afterSendData.consume(serviceObject)
        }
      }
    }

    return cancellationToken
  }

  /**
   * Locks the cache on the calling thread and keeps it locked across the handoff to
   * myExecutorService. A cache hit or a null object to send unlocks at once. Otherwise await,
   * running in the task, sends the command and unlocks. startedJob tells the completion handler
   * whether the task began; if it never set the flag, the handler releases the lock instead.
   */
  private fun <T, C : JSLanguageServiceCommand> executeBlocking(spanName: String,
                                                                input: C,
                                                                valueFromCacheProvider: Supplier<T?>?,
                                                                answerProcessor: BiFunction<in JSLanguageServiceObject, in JSLanguageServiceAnswer, out T?>)
    : CompletableFuture<T?>? {

    val executeWithCacheSpan =
      serviceTraceSpanBuilder(javaClass, "$spanName ${input.command}").startSpan()

    lockCacheCancellable(input)

    try {
      val resultFromCache = valueFromCacheProvider?.get()
      if (resultFromCache != null) {
        unlockCache(input)
        return CompletableFuture.completedFuture(resultFromCache)
      }

      val objectToSend = withServiceTraceSpan("updateCacheAndGetServiceObject") {
        updateCacheAndGetServiceObject(input)
      }
      if (objectToSend == null) {
        unlockCache(input)

        if (LOGGER.isDebugEnabled) {
          LOGGER.debug("${getCurrentThreadDebugInfo()} Execute blocking - nothing to send for ${getDebugString(input)}")
        }
        return null
      }

      // Written on the executor thread and read in the completion handler, possibly on another
      // thread.
      val startedJob = AtomicReference(false)
      val future = supplyAsyncAndEndServiceSpanOnComplete(executeWithCacheSpan, {
        try {
          val startTime = System.currentTimeMillis()

          startedJob.set(true)

          val answer = withServiceTraceSpan("await") {
            await(input, objectToSend)
          }

          // The processor runs only for a non-null, non-empty answer while the service is STARTED;
          // every other case yields null.
          val result: T? = if (answer != null && !answer.isEmpty && state == State.STARTED) {
            if (LOGGER.isDebugEnabled) {
              LOGGER.debug("${getCurrentThreadDebugInfo()} Answer was received: ${getDebugString(input)}")
            }
            withServiceTraceSpan("process answer") {
              preventCacheLock {
                answerProcessor.apply(objectToSend, answer)
              }
            }
          }
          else {
            LOGGER.debug("${getCurrentThreadDebugInfo()} No answer received for ${getDebugString(input)}")
            null
          }

          // The answer and the result go to putCacheValue even when either is null.
          if (input is JSLanguageServiceCacheableCommand) {
            myCacheData.putCacheValue(input, answer, result)
          }

          if (LOGGER.isDebugEnabled) {
            val totalTime = System.currentTimeMillis() - startTime
            LOGGER.debug("${getCurrentThreadDebugInfo()} " +
                         "Total process queue command ${getDebugString(input)} time, millis: $totalTime")
          }
          result
        }
        catch (err: Throwable) {
          // Every error becomes a null result; only ControlFlowException goes unlogged.
          if (err is ControlFlowException) {
            null
          }
          else {
            LOGGER.error(err.message, err)
            null
          }
        }
      }, myExecutorService)

      // Once the task has started, releasing the lock is left to await, so the lock is not
      // released twice.
      return future.whenComplete { _, _ ->
        if (!startedJob.get()) unlockCache(input)
      }
    }
    catch (exception: RejectedExecutionException) {
      unlockCache(input)
      executeWithCacheSpan.end()
      LOGGER.debug(exception.message, exception)
      return null
    }
    catch (t: Throwable) {
      unlockCache(input)
      executeWithCacheSpan.end()
      throw t
    }
  }

  /**
   * Blocking counterpart of sendCommandCancellable. It requires the cache lock to be held, sends
   * the command, releases the lock right after sending, then blocks on the latch until the answer
   * or the timeout. Interruption, IOException and other errors all yield null.
   */
  private fun await(command: JSLanguageServiceCommand, data: JSLanguageServiceObject): JSLanguageServiceAnswer? {
    assertCacheLocked(command)

    if (state != State.STARTED) {
      unlockCache(command)
      return null
    }

    try {
      if (LOGGER.isDebugEnabled) {
        LOGGER.debug("${getCurrentThreadDebugInfo()} Start await ${getDebugString(command)}")
      }

      var cancellationToken: JSLanguageServiceProtocol.CancellationToken? = null
      val ref = AtomicReference<JSLanguageServiceAnswer?>()
      val latch = CountDownLatch(1)
      try {
        startAction(command)
        cancellationToken = sendData(command, data) { message: JSLanguageServiceAnswer? ->
          if (state == State.STARTED && message != null) {
            message.logIfError()
          }
          ref.set(message)
          latch.countDown()
        }
      }
      finally {
        unlockCache(command)
      }

      // With command.timeout of 500, for example, no answer within 500 ms cancels the command, and
      // the returned value is null unless the callback ran in the meantime.
      if (JSLanguageServiceUtil.TIMEOUT_DISABLED) {
        latch.await()
      }
      else {
        if (!latch.await(command.timeout.toLong(), TimeUnit.MILLISECONDS)) {
          handleCommandTimeout(command, cancellationToken)
        }
      }
      return ref.get()
    }
    catch (e: InterruptedException) {
      // Clears the current thread's interrupt status before giving up on the answer.
      Thread.interrupted()
      LOGGER.debug(e.message, e)
      return null
    }
    catch (e: IOException) {
      LOGGER.debug(e.message, e)
      return null
    }
    catch (err: Throwable) {
      if (err !is ControlFlowException) {
        LOGGER.error(err.message, err)
      }
      return null
    }
    finally {
      endAction()
    }
  }

  /**
   * Unlike cancelCommand, this cancels through the protocol regardless of isCancellable and of the
   * state, and passes the token even when it is null.
   */
  private fun handleCommandTimeout(command: JSLanguageServiceCommand,
                                   cancellationToken: JSLanguageServiceProtocol.CancellationToken?) {

    withServiceTraceSpan("cancelCommand") {
      protocol.cancelCommand(cancellationToken)
    }

    infoLog(getCurrentThreadDebugInfo() + " Timeout waiting answer for: " + getDebugString(command))
  }

  /**
   * Every send goes through here, so the request permission check and the lock check always
   * precede protocol.sendCommand; the protocol later calls consumer with the answer.
   */
  @Throws(Exception::class)
  protected fun sendData(command: JSLanguageServiceCommand,
                          data: JSLanguageServiceObject,
                          consumer: JSLanguageServiceAnswerConsumer?): JSLanguageServiceProtocol.CancellationToken {
    JSLanguageServiceUtil.assertServiceRequestAllowed()
    assertCacheLocked(command)

    return protocol.sendCommand(command, data, consumer)
  }

  override fun doDispose() {
    super.doDispose()
    // The cache data is disposed after the base executor's own disposal.
    Disposer.dispose(myCacheData)
  }

  /**
   * Narrows the base protocol type; the cast throws if the base returns a different protocol.
   */
  override val protocol: JSLanguageServiceProtocol
    get() = super.protocol as JSLanguageServiceProtocol

  /**
   * Callers treat a null return as nothing to send and release the lock without sending.
   */
  protected fun updateCacheAndGetServiceObject(input: JSLanguageServiceCommand): JSLanguageServiceObject? {
    assertCacheLocked(input)
    return myCacheData.updateCacheAndGetServiceObject(input)
  }

  /**
   * The flag is reset to false in the finally block, even when the task throws.
   */
  private fun <T> preventCacheLock(task: () -> T): T {
    preventCacheLock.set(true)
    try {
      return task.invoke()
    }
    finally {
      preventCacheLock.set(false)
    }
  }

  /**
   * Blocks the calling thread until cacheSyncLock is taken. Under a global progress indicator, the
   * wait has no time limit and is cancellable through that indicator. Otherwise it is bounded by
   * JSLanguageServiceUtil.getTimeout() in milliseconds, where a negative value such as -1 becomes
   * Long.MAX_VALUE. A timeout reaches the caller as TimeoutCancellationException.
   */
  private fun lockCacheCancellable(command: JSLanguageServiceCommand) {
    if (LOGGER.isTraceEnabled) {
      LOGGER.trace("${getCurrentThreadDebugInfo()} Trying to lock cache from blocking context for ${getDebugString(command)}")
    }
    if (preventCacheLock.get() == true) {
      val e = IllegalStateException("Cannot lock cache in a callback or processor on executor thread. It can lead to a deadlock.")
      LOGGER.error(e.message, e)
      throw e
    }
    // Set inside the coroutine right after lock() returns, so a failure that comes after the lock
    // was taken can be told apart from a failed wait.
    val wasLocked = AtomicReference<Boolean>(false)

    try {
      withServiceTraceSpan("wait for cache lock") {
        if (ProgressManager.getGlobalProgressIndicator() != null) {
          runBlockingCancellable {
            cacheSyncLock.lock()
            wasLocked.set(true)
          }
        }
        else {
          runBlockingMaybeCancellable {
            val timeout = JSLanguageServiceUtil.getTimeout()
            withTimeout(if (timeout < 0) Long.MAX_VALUE else timeout) {
              cacheSyncLock.lock()
              wasLocked.set(true)
            }
          }
        }
      }
      if (LOGGER.isTraceEnabled) {
        LOGGER.trace("${getCurrentThreadDebugInfo()} Cache locked from blocking context for ${getDebugString(command)}")
      }
    }
    catch (e: Throwable) {
      // release the cache lock if it was acquired before the failure
      if (wasLocked.get()) {
        cacheSyncLock.unlock(null)
        if (LOGGER.isDebugEnabled) {
          LOGGER.debug("${getCurrentThreadDebugInfo()} " +
                       "Releasing lock after exception from blocking context for ${getDebugString(command)}", e)
        }
      }
      throw e
    }
  }

  /**
   * Calls cacheSyncLock.unlock(null), whereas the suspend path passes the command. An already
   * unlocked cache is only logged, while an unlock failure is logged and rethrown.
   */
  private fun unlockCache(command: JSLanguageServiceCommand) {
    if (!cacheSyncLock.isLocked) {
      LOGGER.error("${getCurrentThreadDebugInfo()} Cache already unlocked from blocking context during ${getDebugString(command)}")
    }
    else {
      try {
        if (LOGGER.isTraceEnabled) {
          LOGGER.trace("${getCurrentThreadDebugInfo()} Trying to unlock cache from blocking context after ${getDebugString(command)}")
        }
        cacheSyncLock.unlock(null)
        if (LOGGER.isTraceEnabled) {
          LOGGER.trace("${getCurrentThreadDebugInfo()} Cache unlocked from blocking context after ${getDebugString(command)}")
        }
      }
      catch (e: Exception) {
        LOGGER.error("${getCurrentThreadDebugInfo()} Failed to unlock cache from blocking context during ${getDebugString(command)}", e)
        throw e
      }
    }
  }

  /**
   * Checks only that the lock is held by someone, not that the holder is the current command.
   */
  private fun assertCacheLocked(input: JSLanguageServiceCommand) {
    if (!cacheSyncLock.isLocked) {
      throw IllegalStateException("${getCurrentThreadDebugInfo()} Cache is not locked for ${getDebugString(input)}")
    }
  }
  
  /**
   * Result returned by executeSuspending; cancelCommand is non-null only for cancellable commands
   * that expect no response.
   */
  private data class CommandResultData(
    override val command: JSLanguageServiceCommand,
    override val payload: JSLanguageServiceObject,
    override val answer: JSLanguageServiceAnswer?,
    override val cancelCommand: (() -> Unit)?,
  ) : CommandResult
}
