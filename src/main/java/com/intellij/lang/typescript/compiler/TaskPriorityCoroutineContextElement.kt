package com.intellij.lang.typescript.compiler

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The priority of the service requests made in a coroutine: a lower one is served first.
 */
class TaskPriorityCoroutineContextElement(val priority: Int) : AbstractCoroutineContextElement(Key) {
  /**
   * The companion is the key: coroutineContext[TaskPriorityCoroutineContextElement] gives the
   * element, or null when none was set.
   */
  companion object Key : CoroutineContext.Key<TaskPriorityCoroutineContextElement>
}
