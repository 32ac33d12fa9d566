/*
 * A cache that stores nothing. Every lookup misses, puts and `clear` do nothing, and disposal
 * holds no resources. Its one real behaviour is serializing simple commands. Subclasses can
 * override individual members.
 */
package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand

open class JSLanguageServiceDefaultCacheData : JSLanguageServiceCacheData {
  override fun <T : Any> getValueFromCache(input: JSLanguageServiceCacheableCommand): T? {
    return null
  }

  override fun updateCacheAndGetServiceObject(input: JSLanguageServiceCommand): JSLanguageServiceObject? {
    // Only `JSLanguageServiceSimpleCommand` inputs are serialized; any other command type yields
    // null.
    return (input as? JSLanguageServiceSimpleCommand)?.toSerializableObject()
  }

  override fun <T : Any> putCacheValue(input: JSLanguageServiceCacheableCommand, answer: JSLanguageServiceAnswer?, value: T?) {
  }

  override fun clear() {
  }

  override fun dispose() {}
}
