package com.intellij.lang.typescript.tsc

import com.intellij.lang.javascript.psi.JSType
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the compiler types that could not be turned into IDE types, by their flags.
 */
@Service(Service.Level.APP)
class TypeScriptCompilerServiceStatisticsCollector {
  private val myUnconverted = ConcurrentHashMap<Int, AtomicInteger>()

  /**
   * Only failed conversions are counted; a non-null type returns at once. One counter per flags
   * value lives as long as the application.
   */
  fun typeConverted(flags: Int, jsType: JSType?) {
    if (jsType != null) return
    val count = myUnconverted.computeIfAbsent(flags) { AtomicInteger() }.incrementAndGet()
    logger<TypeScriptCompilerServiceStatisticsCollector>().debug("Compiler type with flags $flags not converted, $count times")
  }
}
