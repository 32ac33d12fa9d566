/*
 * Keeps two atomic running totals, answers received and their summed lengths, raised together by
 * responseReceived and read back by the two properties.
 */
package com.intellij.lang.javascript.service

import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicLong

/**
 * Counts what the language services answered, for tests.
 */
@Service(Service.Level.APP)
class JSLanguageServiceStatisticsCollector {
  private val myResponses = AtomicLong()
  private val myResponseChars = AtomicLong()

  val responseCount: Long
    get() = myResponses.get()

  val responseChars: Long
    get() = myResponseChars.get()

  fun responseReceived(length: Int) {
    myResponses.incrementAndGet()
    // Widened to Long before adding, so the total can grow past the Int range.
    myResponseChars.addAndGet(length.toLong())
  }
}
