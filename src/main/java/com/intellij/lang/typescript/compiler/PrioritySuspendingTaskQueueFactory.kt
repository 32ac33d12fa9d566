package com.intellij.lang.typescript.compiler

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/**
 * Makes the request queues of the TypeScript services; their work runs in this service's scope.
 */
@Service(Service.Level.APP)
class PrioritySuspendingTaskQueueFactory(private val cs: CoroutineScope) {
  /**
   * Each call makes a new queue, and every queue gets this application service's scope.
   */
  fun createQueue(): PrioritySuspendingTaskQueue = PrioritySuspendingTaskQueue(cs)
}
