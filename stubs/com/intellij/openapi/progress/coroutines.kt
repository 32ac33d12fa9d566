// Stand-in for the IDE platform's bridges between blocking code and coroutines.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CancellationException
import kotlin.coroutines.coroutineContext

/** Throws a CancellationException when the calling coroutine is cancelled. */
suspend fun checkCanceled() {
  coroutineContext.ensureActive()
}

/** Runs [action] blocking the calling thread; a cancellation comes out as a ProcessCanceledException. */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T =
  try {
    runBlocking(block = action)
  }
  catch (e: CancellationException) {
    throw ProcessCanceledException(e)
  }

fun <T> runBlockingMaybeCancellable(action: suspend CoroutineScope.() -> T): T = runBlockingCancellable(action)

/** Runs blocking code from a coroutine. */
suspend fun <T> blockingContext(action: () -> T): T = action()
