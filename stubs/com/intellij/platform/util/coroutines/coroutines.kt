// Stand-in for the IDE platform's coroutine scope helpers.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** A scope whose job is a supervising child of this scope's job, so it is cancelled with this scope. */
fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  CoroutineScope(coroutineContext + context + SupervisorJob(coroutineContext[Job]) + CoroutineName(name))
