/*
 * Success case of MyResult: map passes the held value to fn.
 */
package com.intellij.lang.typescript.editing

internal class Ok<T>(val value: T) : MyResult<T>() {
  override suspend fun <U> map(fn: suspend (T) -> MyResult<U>): MyResult<U> = fn(value)
}
