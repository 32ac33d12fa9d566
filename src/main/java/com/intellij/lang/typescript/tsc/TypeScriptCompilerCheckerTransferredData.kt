package com.intellij.lang.typescript.tsc

import com.intellij.lang.typescript.tsc.gen.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * What the IDE keeps of one type checker of the service: the types it sent, by id, so that later answers of the same
 * checker can name them by id alone.
 */
class TypeScriptCompilerCheckerTransferredData(val ideTypeCheckerId: Int) {
  /** Null until the first type comes. */
  @Volatile
  var types: MutableMap<Int, Type>? = null
    /**
     * Set only in putType, under the lock, so the map is created once. Readers may still see null
     * before the first type arrives.
     */
    private set

  /**
   * The first type sent with an id is kept, so the properties and IDE types later stored on it stay.
   */
  @Synchronized
  fun putType(id: Int, type: Type) {
    (types ?: ConcurrentHashMap<Int, Type>().also { types = it }).putIfAbsent(id, type)
  }
}
