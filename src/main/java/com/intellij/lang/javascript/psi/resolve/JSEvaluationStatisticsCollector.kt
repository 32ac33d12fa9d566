package com.intellij.lang.javascript.psi.resolve

import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts how the types asked of the TypeScript service were answered, while counting is on.
 */
@Service(Service.Level.APP)
class JSEvaluationStatisticsCollector {
  /**
   * Atomic so that counts from concurrent calls aren't lost.
   */
  private val myExecuted = AtomicInteger()
  private val myShared = AtomicInteger()

  /** A type came: from a request of its own, or shared with an equal request. */
  fun responseReady(shared: Boolean) {
    (if (shared) myShared else myExecuted).incrementAndGet()
  }

  private val myEvaluated = AtomicInteger()

  /** A type was evaluated from code, not asked of the service. */
  fun typeEvaluated() {
    myEvaluated.incrementAndGet()
  }

  val executedCount: Int get() = myExecuted.get()
  val sharedCount: Int get() = myShared.get()

  object State {
    // Volatile so that a switch made on one thread is seen by the others.
    @Volatile
    private var enabled = false

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    fun setEnabled(value: Boolean) {
      enabled = value
    }
  }
}
