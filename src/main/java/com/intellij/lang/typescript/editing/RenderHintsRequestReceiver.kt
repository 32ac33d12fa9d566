package com.intellij.lang.typescript.editing

import kotlinx.coroutines.CoroutineScope

internal class RenderHintsRequestReceiver(private val service: TypeScriptServiceInlayHintsService) {
  /**
   * Suspends until a request is queued; the scope argument is unused, so cancellation comes only
   * from the caller's coroutine.
   */
  suspend operator fun invoke(scope: CoroutineScope): TypeScriptServiceInlayHintsService.RenderHintsRequest =
    service.myQueue.receive()
}
