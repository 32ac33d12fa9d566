/*
 * Base for a language service whose process sits behind a JSLanguageServiceExecutor that
 * subclasses create on demand. The first initialize or getProcess call runs initializeOnce once.
 * That starts an alive check which reschedules itself on a pooled-thread alarm, and it sets up the
 * tool window. Each check either validates the current executor and schedules termination on the
 * UI thread if it is invalid, or, when there is no executor and the service is still usable,
 * creates one on a pooled thread. Failures in myFailCount stop re-creation once they reach
 * aliveCheckCount. myExecutor is read without a lock on fast paths, but it is created, replaced
 * and cleared under myLock.
 */
package com.intellij.lang.javascript.service

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceQueue.Holder
import com.intellij.lang.javascript.service.JSLanguageServiceQueue.ProcessConnector
import com.intellij.lang.javascript.service.JSLanguageServiceQueue.ServiceInfoReporter
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NullableLazyValue
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Alarm
import com.intellij.util.ThreeState
import com.intellij.util.concurrency.annotations.RequiresReadLock
import io.opentelemetry.api.trace.Span
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.jetbrains.annotations.TestOnly

abstract class JSAsyncLanguageServiceBase @JvmOverloads constructor(
    project: Project,
    consoleId: String = CONSOLE_ID
) : Disposable {
    @JvmField
    protected val myProject: Project = project

    val project: Project
        get() = myProject

    /**
     * Set while the object is being constructed by calling the overridable createToolWindow, so an
     * override runs before subclass fields are initialized. When it is null, there is no process
     * connector and the default reporter does nothing.
     */
    @JvmField
    protected val myToolWindowManager: JSLanguageServiceToolWindowManager? = createToolWindow(project)
    /**
     * Counts failed alive checks and is reset to 0 by a check that sees a STARTED executor, or by
     * resetState. It is compared with aliveCheckCount both to pick the long timeout and in
     * checkCanUseService.
     */
    protected val myFailCount = AtomicLong()
    /**
     * Registered with this service as parent, so it goes away when the service is disposed;
     * checkAlive tests isDisposed before rescheduling.
     */
    @JvmField
    protected val myCheckAliveAlarm: Alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
    /**
     * Trims "Service" and then "Language" from the end of the class name, ignoring case; for
     * example, FooLanguageService becomes FooLanguage and then Foo.
     */
    protected val debugName: String =
        StringUtil.trimEnd(StringUtil.trimEnd(this.javaClass.getSimpleName(), "Service", true), DEFAULT_TOOLWINDOW_NAME, true)
    protected val myLifecycleSpan: Span? = createServerLifecycleSpanIfNeeded(this.javaClass, "Language Service Lifecycle")

    /**
     * NO makes checkCanUseService false, which stops the alive checker from creating an executor;
     * resetState and disposeQueue set it back to UNSURE.
     */
    @Volatile
    var canStartProcessState: ThreeState = ThreeState.UNSURE
    @JvmField
    protected val myProcessConnector: ProcessConnector? =
        if (myToolWindowManager != null) JSLanguageServiceProcessConnector(
            project,
            consoleId,
            myToolWindowManager
        ) else null
    /**
     * Volatile so the unlocked reads in getProcess and checkAlive see the latest executor stored
     * under myLock.
     */
    @Volatile
    private var myExecutor: JSLanguageServiceExecutor? = null
    private val myLock = Any()
    /**
     * Runs initializeOnce at most once, inside a trace span; the stored value is always null, and
     * only the side effect matters.
     */
    private val myInitialization: NullableLazyValue<Void> = NullableLazyValue.atomicLazyNullable<Void> {
        withServiceTraceSpan("initializeOnce", myLifecycleSpan) {
            initializeOnce()
        }
        null
    }

    /**
     * With a tool window, reports go there; otherwise the returned reporter ignores every event
     * and only gives debugName as its presentable name.
     */
    protected fun createDefaultReporter(): JSLanguageServiceInfoReporter {
        if (myToolWindowManager != null) {
            return JSLanguageServiceToolWindowInfoReporter(myProject, this.processName, myToolWindowManager, false)
        }
        val serviceDebugName = debugName
        return object : JSLanguageServiceInfoReporter {
            override fun logCurrentErrors(virtualFile: VirtualFile?, results: List<JSAnnotationError>) {
            }

            override val presentableServiceName: String
                get() = serviceDebugName

            override fun startingError(errorText: String) {
            }

            override fun setProcess(text: String?) {
            }
        }
    }

    /**
     * A timeout in ms between checks.
     */
    protected val aliveCheckTimeout: Long
        get() = ALIVE_CHECK_TIMEOUT

    /**
     * A timeout in ms between checks after aliveCheckCount failures in a row.
     */
    protected val aliveCheckLongTimeout: Long
        get() = ALIVE_CHECK_TIMEOUT

    /**
     * The number of failed checks after which the long timeout is used.
     */
    protected val aliveCheckCount: Int
        get() = ALIVE_CHECK_COUNT_BEFORE_LONG_WAITING

    /**
     * Runs through myInitialization; the first alive check runs right away on the calling thread
     * and then queues itself on the alarm.
     */
    protected fun initializeOnce() {
        Holder.LOGGER.debug("Run initialize once")
        JSLanguageServiceUsagesCollector.triggerServiceFirstStart(myProject, this.javaClass);

        createAliveChecker().run()
        initToolWindow()
    }

    /**
     * Takes the read lock and then myLock, the same order used by getProcess and checkAlive.
     */
    fun initialize() {
        ReadAction.run<RuntimeException> {
            synchronized(myLock) {
                myInitialization.getValue()
            }
        }
    }

    /**
     * The runnable hands itself to checkAlive so that the same instance can be queued again on the
     * alarm.
     */
    private fun createAliveChecker(): Runnable {
        return object : Runnable {
            override fun run() {
                withServiceTraceSpan("checkAlive", this@JSAsyncLanguageServiceBase.myLifecycleSpan) { checkAlive(this) }
            }
        }
    }

    protected open val processName: String
        get() = DEFAULT_TOOLWINDOW_NAME

    protected abstract fun createLanguageServiceQueue(): JSLanguageServiceExecutor?

    protected fun checkAlive(self: Runnable) {
        // Once the alarm or project is disposed, the cycle ends, because no further request is
        // queued.
        if (myCheckAliveAlarm.isDisposed || myProject.isDisposed) {
            return
        }

        Holder.LOGGER.trace("Check alive is called")
        // Read without the lock first, then read again under it, since termination may clear
        // myExecutor in between. A dead executor is terminated later on the UI thread, not inside
        // these locks.
        val serviceQueue = myExecutor
        if (serviceQueue != null) {
            ReadAction.run<RuntimeException> {
                synchronized(myLock) {
                    val serviceExecutor = myExecutor

                    if (serviceExecutor != null) {
                        if (!checkServiceQueueAliveUnderLock(serviceExecutor)) {
                            ApplicationManager.getApplication().invokeLater(
                                Runnable {
                                    Holder.LOGGER.debug("Dispose by alive checker")
                                    this.terminateStartedProcessImpl(false, false)
                                }
                            )
                        }
                    }
                }
            }
        } else if (this.checkCanUseService()) {
            // A usable service with no executor is started again. A failure is counted only when
            // starting was refused outright since the check above.
            if (canStartProcessState == ThreeState.NO) {
                myFailCount.incrementAndGet()
            }
            ApplicationManager.getApplication().executeOnPooledThread(
                Runnable {
                    Holder.LOGGER.debug("Initialize by alive checker")
                    this.initializeServiceQueue()
                }
            )
        }
        // The next check uses aliveCheckTimeout, or aliveCheckLongTimeout once myFailCount exceeds
        // aliveCheckCount; with the default of 5, that happens from the sixth failure.
        if (!myCheckAliveAlarm.isDisposed && !myProject.isDisposed) {
            var timeout = this.aliveCheckTimeout
            if (myFailCount.get() > this.aliveCheckCount) {
                timeout = this.aliveCheckLongTimeout
            }

            myCheckAliveAlarm.addRequest(self, timeout)
        }
    }

    /**
     * An invalid executor counts a failure and returns false, which leads checkAlive to terminate
     * it. A valid STARTED executor clears the count, and a valid executor in another state leaves
     * the count as it is.
     */
    protected open fun checkServiceQueueAliveUnderLock(serviceQueue: JSLanguageServiceExecutor): Boolean {
        Holder.LOGGER.trace("Check alive process queue " + serviceQueue.hashCode())
        val state = serviceQueue.state
        if (!serviceQueue.isValid) {
            myFailCount.incrementAndGet()
            return false
        } else {
            if (state === JSLanguageServiceExecutor.State.STARTED) {
                myFailCount.set(0)
            }
        }
        return true
    }

    protected abstract fun needInitToolWindow(): Boolean

    protected open fun createToolWindow(project: Project): JSLanguageServiceToolWindowManager? {
        return null
    }

    /**
     * Fast path without locks; otherwise it creates the executor under the read lock and myLock
     * inside a trace span.
     */
    protected open fun getProcess(): JSLanguageServiceExecutor? {
            val toReturn = myExecutor
            if (toReturn != null) {
                return toReturn
            } else {
                return withServiceTraceSpan<JSLanguageServiceExecutor?>(
                    "getProcess"
                ) { ReadAction.compute<JSLanguageServiceExecutor?, RuntimeException> { synchronized(myLock) { computeProcessUnderLocks() } } }
            }
        }

    @RequiresReadLock
    protected fun computeProcessUnderLocks(): JSLanguageServiceExecutor? {
        Holder.LOGGER.debug("Run compute process under locks")
        var executor: JSLanguageServiceExecutor? = myExecutor
        if (executor == null) {
            if (myProject.isDisposed()) {
                Holder.LOGGER.debug("Project is disposed - stopping language service queue creation")
                return null
            }
            this.myInitialization.getValue()
            if (myLifecycleSpan != null) {
                // Making the lifecycle span current means spans started during creation take it as
                // their parent.
                myLifecycleSpan.makeCurrent().use { ignored ->
                    executor = this.createLanguageServiceQueue()
                }
            } else {
                executor = this.createLanguageServiceQueue()
            }
            myExecutor = executor
        }
        return executor
    }

    /**
     * Called by the alive checker only for its side effect of creating the executor.
     */
    protected fun initializeServiceQueue() {
        this.getProcess()
    }

    /**
     * Never creates an executor, unlike getProcess.
     */
    open fun getProcessIfCreated(): JSLanguageServiceExecutor? {
        return myExecutor
    }

    @TestOnly
    fun setLanguageService(executor: JSLanguageServiceExecutor?) {
        synchronized(myLock) {
            myExecutor = executor
        }
    }

    /**
     * Keeps the associated console view open.
     */
    fun restart(recreateToolWindow: Boolean) {
        this.terminateStartedProcess(recreateToolWindow, false)
    }

    /**
     * Clears the fail count and start state first, so the alive checker may create a new executor
     * after this one is disposed.
     */
    fun terminateStartedProcess(recreateToolWindow: Boolean, closeAssociatedConsoleView: Boolean) {
        this.resetState()
        this.terminateStartedProcessImpl(recreateToolWindow, closeAssociatedConsoleView)
    }

    /**
     * Skipped without a tool window manager, for a disposed or closed project, and in unit test
     * mode.
     */
    protected open fun initToolWindow() {
        if (myToolWindowManager != null && !myProject.isDisposed() && myProject.isOpen() && !ApplicationManager.getApplication()
                .isUnitTestMode()
        ) {
            myToolWindowManager.lazyInit { this.needInitToolWindow() }
        }
    }

    /**
     * Holds myLock for the whole sequence. It disconnects the console and clears the errors panel
     * only if the executor had STARTED. It then resets the tool window fully or partially,
     * disposes the queue and sets the tool window up again. When the alive checker calls it,
     * resetState is skipped, so the fail count is kept.
     */
    private fun terminateStartedProcessImpl(
        recreateToolWindow: Boolean,
        closeAssociatedConsoleView: Boolean
    ) {
        synchronized(myLock) {
            val manager = myToolWindowManager
            if (myProcessConnector != null) {
                myProcessConnector.disconnectFromProcessHandler(closeAssociatedConsoleView)
                val executor = this.getProcessIfCreated()
                if (manager != null && executor != null && executor.state === JSLanguageServiceExecutor.State.STARTED) {
                    manager.cleanErrorsPanel()
                }
            }
            if (manager != null) {
                if (recreateToolWindow) {
                    manager.resetToolWindow()
                } else {
                    manager.partiallyResetToolWindow()
                }
            }
            disposeQueue()
            this.initToolWindow()
        }
    }

    /**
     * myExecutor and canStartProcessState are cleared before disposal, so the next getProcess
     * creates a new executor. The debug log attaches a Throwable to record the caller's stack.
     * After disposal, code analysis for the project restarts.
     */
    private fun disposeQueue() {
        synchronized(myLock) {
            val executor = this.getProcessIfCreated()
            if (executor != null) {
                if (Holder.LOGGER.isDebugEnabled) {
                    val message =
                        String.format("Dispose queue %s with hashCode %s by terminateStartedProcess call.", debugName, executor.hashCode())
                    Holder.LOGGER.debug(message, Throwable())
                }
                myExecutor = null
                canStartProcessState = ThreeState.UNSURE
                this.disposeExecutorSyncOrAsync(
                    executor,
                    Runnable {
                        if (!myProject.isDisposed()) {
                            DaemonCodeAnalyzer.getInstance(myProject).restart()
                        }
                    }
                )
            }
        }
    }

    /**
     * Runs synchronously in unit test mode and on a pooled thread otherwise; checkNotNull only
     * asserts that a Future was returned.
     */
    private fun disposeExecutorSyncOrAsync(executor: JSLanguageServiceExecutor, onDisposed: Runnable?) {
        val disposeAction = Runnable {
            Disposer.dispose(executor)
            onDisposed?.run()
        }
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            disposeAction.run()
        } else {
            checkNotNull(ApplicationManager.getApplication().executeOnPooledThread(disposeAction))
        }
    }

    /**
     * With aliveCheckCount 5, counts 0 to 4 allow use, and at 5 the checker stops re-creating the
     * executor.
     */
    open fun checkCanUseService(): Boolean {
        return canStartProcessState != ThreeState.NO && myFailCount.get() < this.aliveCheckCount
    }

    protected open fun resetState() {
        myFailCount.set(0)
        canStartProcessState = ThreeState.UNSURE
    }

    /**
     * Disposes the executor without the analysis restart used by disposeQueue, then ends the
     * lifecycle span.
     */
    public override fun dispose() {
        val queue = this.getProcessIfCreated()
        if (queue != null) {
            this.disposeExecutorSyncOrAsync(queue, null)
        }
        if (myLifecycleSpan != null) {
            myLifecycleSpan.end()
        }
    }

    /**
     * Adds per-file error logging to the base reporter.
     */
    interface JSLanguageServiceInfoReporter : ServiceInfoReporter {
        fun logCurrentErrors(virtualFile: VirtualFile?, results: List<JSAnnotationError>)
    }

    companion object {
        @JvmField
        val ALIVE_CHECK_TIMEOUT: Long = TimeUnit.SECONDS.toMillis(10)
        const val ALIVE_CHECK_COUNT_BEFORE_LONG_WAITING = 5
        const val CONSOLE_ID: String = "Console"
        const val DEFAULT_TOOLWINDOW_NAME: String = "Language"
    }
}
