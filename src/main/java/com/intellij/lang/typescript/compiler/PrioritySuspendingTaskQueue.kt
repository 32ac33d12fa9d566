/*
 * Runs submitted suspending tasks one at a time, in priority order, and shares each result with
 * equal tasks. A request first checks a small result cache, then enqueues an element and launches
 * a flush. The request suspends until the flush loop releases its element. The flush loop,
 * serialized by flushMutex, polls the smallest element, releases it and waits for it to finish. It
 * then hands a non-null result to any still-queued equal tasks.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.lang.javascript.service.withScopedServiceTraceSpan
import com.intellij.util.containers.FixedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Collections
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

class PrioritySuspendingTaskQueue(private val cs: CoroutineScope) {

  interface Task<out ResponseT> {
    suspend fun execute(): ResponseT?
  }

  abstract class TaskBase<Result : Any?>(coroutineContext: CoroutineContext) : Task<Result>, Comparable<TaskBase<*>> {

    /**
     * Priority comes from the caller's coroutine context and defaults to 0; ascending comparison
     * means a task with priority -1 is polled before one with 0.
     */
    private val priority = coroutineContext[TaskPriorityCoroutineContextElement.Key]?.priority ?: 0

    override fun compareTo(other: TaskBase<*>): Int {
      return priority.compareTo(other.priority)
    }
  }

  private val queue = PriorityBlockingQueue<QueueElement<*, *>>()
  private val flushMutex = Mutex()

  suspend fun <TaskT, ResponseT> request(task: TaskT): ResponseT? where
    TaskT : Task<ResponseT>,
    TaskT : Comparable<TaskT>? {
    return withScopedServiceTraceSpan("suspended request") {
      // Only non-null results are cached, so a task that returned null is queued and executed
      // again.
      cache[task]?.let { return@withScopedServiceTraceSpan it as ResponseT }

      val queueElement = QueueElement<TaskT, ResponseT>(order.getAndIncrement(), task)

      var calculatedResult: ResponseT? = null
      try {
        this@PrioritySuspendingTaskQueue.withScopedServiceTraceSpan("queue") {
          queue.add(queueElement)
          // Each request launches a flush; extra flushes wait on flushMutex and exit at once if
          // the queue is already empty.
          cs.launch { flushQueue() }
          // The element's mutex starts locked, so this suspends until flushQueue calls
          // allowExecution.
          queueElement.waitForAllowExecution()
        }
        // An equal task finished while this one was waiting, so its result is reused
        queueElement.resultFromOtherTask?.let { return@withScopedServiceTraceSpan it }
        calculatedResult = this@PrioritySuspendingTaskQueue.withScopedServiceTraceSpan(
          "request execution"
        ) { task.execute() }
          ?.also { cache[task] = it }
      }
      finally {
        // Running in finally means the flush loop's waitForExecutionFinished resumes even if
        // execute throws or is cancelled, so later elements are not stuck.
        queueElement.executionFinished(calculatedResult)
      }
      return@withScopedServiceTraceSpan calculatedResult
    }
  }

  private suspend fun flushQueue() {
    flushMutex.withLock {
      var currentElement: QueueElement<*, Any>? = null
      while (true) {
        if (currentElement != null) {
          // Hand the finished result to every queued element with an equal task
          currentElement.calculatedResult?.also { calculatedResult ->
            val iterator = queue.iterator()
            while (iterator.hasNext()) {
              val queueElement = iterator.next() as QueueElement<*, Any>
              // Tasks are matched with equals, not by priority order; a null result shares
              // nothing, so equal tasks run themselves.
              if (queueElement.task == currentElement.task) {
                queueElement.resultFromOtherTask = calculatedResult
                queueElement.allowExecution()
                iterator.remove()
              }
            }
          }
        }
        if (queue.isEmpty()) {
          break
        }
        // The smallest element is polled first, meaning lowest priority value, then earliest
        // order. For equal priorities, order 3 runs before order 5.
        currentElement = queue.poll() as QueueElement<*, Any>
        currentElement.allowExecution()
        currentElement.waitForExecutionFinished()
      }
    }
  }

  private class QueueElement<TaskT, ResponseT>(
    val order: Int,
    val task: TaskT,
  ) : Comparable<QueueElement<TaskT, ResponseT>> where
    TaskT : Task<ResponseT>,
    TaskT : Comparable<TaskT>? {

    // Both mutexes start locked and act as one-shot signals, with one side unlocking and the other
    // suspending in lock.
    private val allowExecutionMutex = Mutex(locked = true)
    private val executionFinishedMutex = Mutex(locked = true)
    var calculatedResult: ResponseT? = null
    var resultFromOtherTask: ResponseT? = null

    override fun compareTo(other: QueueElement<TaskT, ResponseT>): Int {
      val taskCompareTo = task.compareTo(other.task)
      if (taskCompareTo != 0) return taskCompareTo
      return order.compareTo(other.order)
    }

    fun allowExecution() {
      allowExecutionMutex.unlock()
    }

    suspend fun waitForAllowExecution() {
      allowExecutionMutex.lock()
    }

    fun executionFinished(calculatedResult: ResponseT?) {
      this.calculatedResult = calculatedResult
      executionFinishedMutex.unlock()
    }

    suspend fun waitForExecutionFinished() {
      executionFinishedMutex.lock()
    }
  }

  private val order = AtomicInteger()

  /**
   * Wrapped as synchronized because concurrent requests read and write it, and it is keyed by task
   * equality.
   */
  private val cache = Collections.synchronizedMap(FixedHashMap<Task<*>, Any>(50))

}
