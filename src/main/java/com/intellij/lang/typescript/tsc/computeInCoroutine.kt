package com.intellij.lang.typescript.tsc

import com.intellij.openapi.progress.runBlockingMaybeCancellable

/**
 * Runs a suspending request of the service from blocking code and waits for its result.
 */
internal fun <T> computeInCoroutine(request: suspend () -> T?): T? = runBlockingMaybeCancellable { request() }
