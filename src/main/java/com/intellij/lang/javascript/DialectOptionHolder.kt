package com.intellij.lang.javascript

/**
 * What a dialect of JavaScript allows: the lexer, the parser and the tools ask it.
 */
class DialectOptionHolder private constructor(
  val name: String,
  val isTypeScript: Boolean = false,
  val isJSX: Boolean = false,
  val isECMA4: Boolean = false,
) {
  /** Plain JavaScript, as opposed to TypeScript and ActionScript. */
  val isJavaScript: Boolean get() = !isTypeScript && !isECMA4

  /**
   * The name is all that tells instances with equal flags apart in output.
   */
  override fun toString(): String = name

  /**
   * The constructor is private, so these are the only instances and identity comparison is
   * reliable.
   */
  companion object {
    /**
     * JS_WITH_JSX, ECMA_6 and FLOW have the same flags and differ only by identity.
     */
    @JvmField val JS_WITH_JSX = DialectOptionHolder("JS", isJSX = true)
    @JvmField val ECMA_6 = DialectOptionHolder("ES6", isJSX = true)
    @JvmField val FLOW = DialectOptionHolder("FLOW", isJSX = true)
    @JvmField val TS = DialectOptionHolder("TS", isTypeScript = true)
    @JvmField val TSX = DialectOptionHolder("TSX", isTypeScript = true, isJSX = true)
    @JvmField val ECMA_4 = DialectOptionHolder("ECMA4", isECMA4 = true)
  }
}
