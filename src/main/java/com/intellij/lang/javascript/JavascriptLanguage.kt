package com.intellij.lang.javascript

import com.intellij.lang.Language

/**
 * The JavaScript language, the base of every dialect. The companion object is the one instance, so
 * Java reads it as JavascriptLanguage.INSTANCE and Kotlin as JavascriptLanguage or JavascriptLanguage.INSTANCE.
 */
open class JavascriptLanguage protected constructor() : Language("JavaScript") {
  /**
   * Dialects subclass through the protected constructor; this companion is the single plain
   * JavaScript instance.
   */
  companion object INSTANCE : JavascriptLanguage()
}
