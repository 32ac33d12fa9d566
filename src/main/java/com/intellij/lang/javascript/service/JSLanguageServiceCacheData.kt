/*
 * Defines a disposable cache between commands and answers. A lookup by cacheable command, a store
 * keyed by command plus answer, and conversion of a command into its serializable object are the
 * operations, and `clear` empties it.
 */
package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.openapi.Disposable

interface JSLanguageServiceCacheData : Disposable {
  fun <T : Any> getValueFromCache(input: JSLanguageServiceCacheableCommand): T?

  fun updateCacheAndGetServiceObject(input: JSLanguageServiceCommand): JSLanguageServiceObject?

  fun <T : Any> putCacheValue(input: JSLanguageServiceCacheableCommand, answer: JSLanguageServiceAnswer?, value: T?)

  fun clear()
}
