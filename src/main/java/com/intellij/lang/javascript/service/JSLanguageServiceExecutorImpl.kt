/*
 * Runs one external language-service process for a project and queues work for it. The constructor
 * queues startup on a one-thread executor. Startup gets a process handler from the protocol
 * connector, attaches output and termination listeners, then waits for the ready notification and
 * sets the state to STARTED or ERROR_OR_TIMEOUT. Commands sent through submit run on that same
 * executor, so they run one at a time after startup, and each fails unless the state is STARTED at
 * the moment it runs. Disposal waits for myInitialized, so teardown cannot overlap handler
 * creation. It then cancels the coroutine scope, shuts down the pool, terminates the process and
 * disconnects the connector.
 */
package com.intellij.lang.javascript.service

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.process.ScriptRunnerUtil
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.service.JSLanguageServiceQueue.Holder.LOGGER
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceConnector
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.ObjectUtils
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.UIUtil
import io.opentelemetry.api.trace.Span
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex
import org.jetbrains.ide.PooledThreadExecutor

open class JSLanguageServiceExecutorImpl(
  private val myProject: Project,
  open val protocol: JSLanguageServiceConnector,
  private val myProcessConnector: JSLanguageServiceQueue.ProcessConnector?,
  protected val myReporter: JSLanguageServiceQueue.ServiceInfoReporter,
) : JSLanguageServiceExecutor {
  /**
   * Completed once handler creation and connection have finished, failed or been skipped.
   * doDispose chains its teardown on this, so myProcessHandler is settled before teardown reads it
   * and clears it.
   */
  private val myInitialized: CompletableFuture<Void?> = CompletableFuture()

  protected val cacheSyncLock: Mutex = Mutex()

  /**
   * A [CoroutineScope] for the service.
   * It will be canceled on service dispose.
   *
   * For all the new coroutine scopes created within the service, we should create it as [com.intellij.platform.util.coroutines.childScope]
   * of [commandCoroutineScope]. Do not forget to provide names to the child scopes.
   */
  protected val commandCoroutineScope: CoroutineScope =
    myProject.service<JSLanguageServiceExecutorCoroutineScope>().coroutineScope.childScope(
      name = "JS external service ${myReporter.presentableServiceName}",
      context = Dispatchers.Default.limitedParallelism(10),
    )

  /**
   * A bound of 1 makes startup and every submitted task run one after another on one thread.
   * Startup is queued first in init, so tasks submitted later run after it.
   */
  protected val myExecutorService: ExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor("JS external service " + myReporter.presentableServiceName, 1)
  /**
   * Makes doDispose run at most once, even when dispose is called again or from several threads.
   */
  private val myDisposed = AtomicBoolean(false)

  @Volatile
  private var myStartErrorMessage: String? = null

  @Volatile
  private var state = JSLanguageServiceExecutor.State.STARTING

  /**
   * Written on the executor thread during startup and cleared by the dispose future. Teardown
   * reads it only after myInitialized completes.
   */
  private var myProcessHandler: ProcessHandler? = null

  /**
   * Captures the span that is current on the constructing thread, so the startup and dispose spans
   * nest under it even though they run on other threads.
   */
  protected val myLifecycleSpan: Span? = Span.current()

  init {
    // Startup runs asynchronously, so the constructor returns while the state is still STARTING.
    myExecutorService.execute { this.startServiceWithProgress() }
  }

  /**
   * Open so subclasses can react to transitions; every state change in this class goes through
   * here.
   */
  protected open fun setState(state: JSLanguageServiceExecutor.State) {
    this.state = state
  }

  private fun startServiceWithProgress() {
    val indicator = createIndicator()
    try {
      ProgressManager.getInstance().runProcess(Computable {
        withServiceTraceSpan(this, "startService", myLifecycleSpan) { startService() }
        null
      }, indicator)
    }
    catch (e: ProcessCanceledException) {
      // Cancelling the indicator ends startup quietly; any other throwable is logged and rethrown
      // to the executor.
      infoLog("starting has been cancelled")
    }
    catch (e: Throwable) {
      LOGGER.error(e)
      throw e
    }
    finally {
      // Only the backgroundable indicator needs cancelling and disposing; an
      // EmptyProgressIndicator has nothing to release.
      if (indicator is BackgroundableProcessIndicator) {
        disposeIndicator(indicator)
      }
    }
  }

  private fun startService() {
    try {
      // This early return still passes through the finally below, so myInitialized completes and a
      // pending dispose can go ahead.
      if (getState() === JSLanguageServiceExecutor.State.DISPOSED) {
        debugLog("StartService: already disposed")
        return
      }
      debugLog("Creating OS Handler")
      withServiceTraceSpan(this, "createProcessHandler") { createProcessHandler() }
      // createProcessHandler has already set the error state when the handler is null, so this
      // only skips connecting and waiting.
      if (myProcessHandler == null) return
      debugLog("OS Handler created successfully")
      withServiceTraceSpan(this, "connectProcessHandler") { connectProcessHandler(myProcessHandler!!) }
    }
    finally {
      // Runs on every path, including exceptions, so the dispose chain waiting on this future is
      // never left hanging.
      myInitialized.complete(null)
    }
    // Waiting happens after myInitialized is complete, so dispose can run while this thread is
    // still waiting for the ready notification.
    var exception: Exception? = null
    var readyNotificationReceived = false
    try {
      readyNotificationReceived = withServiceTraceSpan(this, "awaitReadyNotification") { protocol.awaitReadyNotification(myProcessHandler!!) }
    }
    catch (e: InterruptedException) {
      // shutdownPool interrupts this thread with shutdownNow. The flag is restored and the state
      // is left unchanged for dispose to set.
      Thread.currentThread().interrupt()
      return
    }
    catch (e: Exception) {
      exception = e
    }
    // Dispose may have run during the wait; returning here keeps DISPOSED from being overwritten
    // with STARTED or ERROR_OR_TIMEOUT.
    if (getState() === JSLanguageServiceExecutor.State.DISPOSED) {
      debugLog("StartService after awaitReadyNotification. Already disposed.")
      return
    }
    if (exception != null) {
      setState(JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT)
      reportUserError(getPresentableExceptionMessage(exception))
      infoLog("Exception while waiting for ready notification", exception)
    }
    else if (readyNotificationReceived) {
      setState(JSLanguageServiceExecutor.State.STARTED)
    }
    else {
      // A false result means no ready notification arrived. The error text prefers
      // protocol.initializeError and falls back to the generic timeout message.
      setState(JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT)
      reportUserError(ObjectUtils.coalesce(protocol.initializeError,
                                           JavaScriptBundle.message("javascript.language.service.start.timeout")))
      infoLog("Timed out waiting for ready notification")
    }
  }

  private fun createIndicator(): ProgressIndicator {
    // Without a process connector, startup shows no visible progress.
    if (myProcessConnector == null) {
      return EmptyProgressIndicator()
    }
    else {
      val title = JavaScriptBundle.message("javascript.starting.service", myReporter.presentableServiceName)
      return BackgroundableProcessIndicator(myProject, title, null, "", false)
    }
  }

  private fun connectProcessHandler(processHandler: ProcessHandler) {
    if (myProcessConnector != null) {
      myProcessConnector.connectToProcessHandler(processHandler)
    }
  }

  /**
   * Failures do not propagate. A null handler and an exception both lead to ERROR_OR_TIMEOUT with
   * a user-facing error, and startService checks myProcessHandler for null afterwards.
   */
  private fun createProcessHandler() {
    try {
      myProcessHandler = protocol.connect()
      if (myProcessHandler == null) {
        setState(JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT)
        reportUserError(ObjectUtils.coalesce(protocol.initializeError,
                                             JavaScriptBundle.message("javascript.language.service.start.timeout")))
        infoLog("Error creating process handler")
        return
      }
      myProcessHandler!!.addProcessListener(object : ProcessAdapter() {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          if (outputType === ProcessOutputTypes.STDERR) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Stderr output: " + StringUtil.escapeLineBreak(event.getText()))
            }
          }
          else if (outputType === ProcessOutputTypes.STDOUT) {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("Stdout output: " + StringUtil.escapeLineBreak(event.getText()))
            }
            // In unit-test mode, the length of each stdout chunk is counted by the statistics
            // collector.
            if (ApplicationManager.getApplication().isUnitTestMode()) {
              ApplicationManager.getApplication().getService(JSLanguageServiceStatisticsCollector::class.java)
                .responseReceived(event.getText().length)
            }
          }
        }

        override fun processTerminated(event: ProcessEvent) {
          // Delegates to the executor's own processTerminated, so a process that dies moves the
          // state to ERROR_OR_TIMEOUT.
          this@JSLanguageServiceExecutorImpl.processTerminated()
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Process [" + event.getProcessHandler() + "] was killed " + event.getText())
          }
        }
      })
    }
    catch (e: Exception) {
      setState(JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT)
      reportUserError(getPresentableExceptionMessage(e))
      LOGGER.info("Error while creating OS Handler: " + e.message, e)
    }
  }

  protected fun processTerminated() {
    // Only STARTED and STARTING become ERROR_OR_TIMEOUT. DISPOSED is kept, so a process killed
    // during dispose does not turn a disposed service into an error.
    if (getState() === JSLanguageServiceExecutor.State.STARTED || getState() === JSLanguageServiceExecutor.State.STARTING) {
      setState(JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT)
    }
  }

  private fun reportUserError(message: String?) {
    // A null message is ignored and any earlier stored message is kept.
    if (message != null) {
      this.myStartErrorMessage = message
      this.myReporter.startingError(message)
    }
  }

  override fun dispose() {
    if (myDisposed.compareAndSet(false, true)) {
      doDispose()
    }
    else {
      debugLog("Dispose. already disposed")
    }
  }

  protected open fun doDispose() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Disposing service %s with hashCode %s", myReporter.presentableServiceName, hashCode()), Throwable())
    }


    //@formatter:off
    val disposeSpan = serviceTraceSpanBuilder(javaClass, "dispose", myLifecycleSpan).startSpan()
    // The teardown runs on a pooled thread once myInitialized completes, so it never overlaps
    // creation of the process handler. The span ends however the chain finishes.
    val disposeFuture =
      myInitialized
        .thenRunAsync(Runnable {
          disposeSpan.makeCurrent().use {
            // DISPOSED is set before the pool is shut down, so the startup thread's later checks
            // return without overwriting the state.
            setState(JSLanguageServiceExecutor.State.DISPOSED)
            try {
              withServiceTraceSpan(this@JSLanguageServiceExecutorImpl, "shutdownPool") { shutdownPool(myExecutorService) }
            }
            finally {
              if (myProcessHandler != null) {
                if (!myProcessHandler!!.isProcessTerminated()) {
                  withServiceTraceSpan(this@JSLanguageServiceExecutorImpl, "terminateProcessHandler") {
                    // Waits up to 10000 ms for the process to end.
                    ScriptRunnerUtil.terminateProcessHandler(myProcessHandler!!, 10000L, null)
                  }
                }
                // Cleared even when the process had already terminated; the connector is
                // disconnected only when a handler existed.
                myProcessHandler = null
                if (myProcessConnector != null) {
                  withServiceTraceSpan(this@JSLanguageServiceExecutorImpl, "disconnectFromProcessHandler") {
                    myProcessConnector.disconnectFromProcessHandler(false)
                  }
                }
              }
            }
          }
        }, PooledThreadExecutor.INSTANCE)
        .whenComplete { _, _ -> disposeSpan.end() }
    //@formatter:on

    if (ApplicationManager.getApplication().isUnitTestMode() && getState() !== JSLanguageServiceExecutor.State.STARTING) {
      // In unit-test mode, blocks for up to 11 seconds, one more than the termination timeout, and
      // wraps any failure in RuntimeException. This is skipped while still STARTING, because the
      // future cannot finish until startup releases myInitialized.
      try {
        disposeFuture[11, TimeUnit.SECONDS]
      }
      catch (e: InterruptedException) {
        throw RuntimeException("Failed to completely dispose service", e)
      }
      catch (e: ExecutionException) {
        throw RuntimeException("Failed to completely dispose service", e)
      }
      catch (e: TimeoutException) {
        throw RuntimeException("Failed to completely dispose service", e)
      }
    }
  }

  protected fun shutdownPool(pool: ExecutorService) {
    val timeoutMS = 1000
    try {
      // Cancelling the scope stops the coroutines of commandCoroutineScope and its child scopes;
      // an IllegalStateException from cancel is ignored so pool shutdown still happens.
      commandCoroutineScope.cancel(CancellationException("Service shutdown"))
    }
    catch (ignored: IllegalStateException) {
      // ignored
    }
    // Interrupts the running task, which may be the startup wait or a submitted command, and drops
    // queued tasks. The following wait gives up after 1000 ms with only a warning.
    pool.shutdownNow()
    try {
      if (!pool.awaitTermination(timeoutMS.toLong(), TimeUnit.MILLISECONDS)) {
        LOGGER.warn(String.format("%s: Pool did not terminate in %s milliseconds", myReporter.presentableServiceName, timeoutMS))
      }
      else {
        debugLog("Pool terminated")
      }
    }
    catch (ie: InterruptedException) {
      // Repeats shutdownNow when this thread is interrupted while waiting, then restores the
      // interrupt flag.
      pool.shutdownNow()
      Thread.currentThread().interrupt()
    }
    finally {
      (protocol as? Disposable)?.let {
        try {
          it.dispose()
        }
        catch (e: Exception) {
          LOGGER.error("Failed to dispose language service protocol", e)
        }
      }
    }
  }

  protected fun startAction(command: JSLanguageServiceCommand) {
    startAction(command.getPresentableText(myProject))
  }

  protected fun startAction(text: String?) {
    // Null or empty text leaves the reporter's current process unchanged.
    if (StringUtil.isEmpty(text)) return

    myReporter.setProcess(text)
  }

  protected fun endAction() {
    // Clears the reporter's process only while STARTED.
    if (getState() === JSLanguageServiceExecutor.State.STARTED) {
      myReporter.setProcess(null)
    }
  }

  private fun disposeIndicator(indicator: BackgroundableProcessIndicator) {
    try {
      if (!indicator.isCanceled()) {
        indicator.cancel()
      }
      // Disposes the indicator on the UI thread and skips it when the project is already disposed.
      UIUtil.invokeLaterIfNeeded(Runnable {
        if (myProject.isDisposed()) {
          return@Runnable
        }
        Disposer.dispose(indicator)
      })
    }
    catch (e: Exception) {
      LOGGER.debug(e.message, e)
      //nothing to do
    }
  }

  protected val isStarted: Boolean
    get() = getState() === JSLanguageServiceExecutor.State.STARTED

  override fun isValid(): Boolean {
    // True only for STARTING and STARTED.
    return !(getState() === JSLanguageServiceExecutor.State.DISPOSED || getState() === JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT)
  }

  override fun getStartErrorMessage(): String? {
    // The protocol's initializeError takes precedence over the stored message.
    return ObjectUtils.coalesce(protocol.initializeError, this.myStartErrorMessage)
  }

  fun <T> submit(presentableName: String?, task: Callable<out T>): Future<T?> {
    try {
      return myExecutorService.submit<T?>(Callable {
        // Checked when the task runs rather than when it is submitted, so tasks queued before
        // startup ends fail here if startup ended in an error.
        if (getState() !== JSLanguageServiceExecutor.State.STARTED) {
          throw IllegalStateException("Service is not started. State = " + getState().name)
        }
        startAction(presentableName)
        try {
          return@Callable task.call()
        }
        catch (e: IOException) {
          LOGGER.debug(e.message, e)
          throw e
        }
        catch (throwable: Throwable) {
          LOGGER.error(throwable.message, throwable)
          throw throwable
        }
        finally {
          endAction()
        }
      })
    }
    catch (exception: RejectedExecutionException) {
      // After shutdown the executor refuses new tasks; the rejection is logged and passed on to
      // the caller.
      LOGGER.debug(exception.message, exception)
      throw exception
    }
  }

  protected fun infoLog(message: String, e: Throwable? = null) {
    LOGGER.info(myReporter.presentableServiceName + ": " + message, e)
  }

  protected fun debugLog(message: String) {
    LOGGER.debug(myReporter.presentableServiceName + ": " + message)
  }

  override fun getState(): JSLanguageServiceExecutor.State {
    return state
  }

  /**
   * A project-level service that receives its coroutine scope from the platform.
   * commandCoroutineScope is a child of that scope, so closing the project also cancels commands.
   */
  @Service(Service.Level.PROJECT)
  private class JSLanguageServiceExecutorCoroutineScope(val coroutineScope: CoroutineScope)

  companion object {
    /**
     * Prefers the localized message and falls back to message. It can return null, which
     * reportUserError ignores.
     */
    private fun getPresentableExceptionMessage(e: Throwable): String? {
      //noinspection UseOfObsoleteAPI
      return if (e.getLocalizedMessage() != null) e.getLocalizedMessage() else e.message
    }
  }
}
