/*
 * Functional callback that converts a service answer, along with the object that was sent, into a
 * typed result, or into null.
 */
package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject

fun interface JSLanguageServiceCommandProcessor<T : Any> {
  fun process(serviceObject: JSLanguageServiceObject, answer: JSLanguageServiceAnswer): T?

  companion object {
    // Ignores both arguments and yields `true`, just to signal that the answer arrived.
    val SUCCESS: JSLanguageServiceCommandProcessor<Boolean> = JSLanguageServiceCommandProcessor { _, _ -> true }
  }
}
