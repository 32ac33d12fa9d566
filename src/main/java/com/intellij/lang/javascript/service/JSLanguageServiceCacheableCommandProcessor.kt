/*
 * Converts service answers for cacheable commands into results. `process` handles a fresh answer
 * together with the object that was sent. `processFromCache` adapts a value already stored for the
 * command.
 */
package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject

interface JSLanguageServiceCacheableCommandProcessor<T : Any> {
  fun process(command: JSLanguageServiceCacheableCommand, objectToSend: JSLanguageServiceObject, answer: JSLanguageServiceAnswer): T?

  fun processFromCache(command: JSLanguageServiceCacheableCommand, result: T): T

  companion object {
    /**
     * A no-op processor: fresh answers always yield null, and cached values are returned
     * unchanged.
     */
    val EMPTY: JSLanguageServiceCacheableCommandProcessor<Any> = object : JSLanguageServiceCacheableCommandProcessor<Any> {
      override fun process(command: JSLanguageServiceCacheableCommand, objectToSend: JSLanguageServiceObject, answer: JSLanguageServiceAnswer): Any? {
        return null
      }

      override fun processFromCache(command: JSLanguageServiceCacheableCommand, result: Any): Any {
        return result
      }
    }
  }
}
