package com.intellij.lang.javascript

/** Whether a script is minified: long lines with hardly any spaces. */
object JSMinifiedFileUtil {
  private const val MIN_LENGTH = 200
  private const val MIN_AVERAGE_LINE_LENGTH = 200

  @JvmStatic
  fun calculateIsMinified(text: CharSequence): Boolean {
    // Text under 200 characters is never minified.
    if (text.length < MIN_LENGTH) return false
    val lines = 1 + text.count { it == '\n' }
    val spaces = text.count { it == ' ' || it == '\t' }
    // Example: 1000 characters on 3 lines average 333 (integer division), and they are minified
    // with fewer than 100 spaces and tabs.
    return text.length / lines >= MIN_AVERAGE_LINE_LENGTH && spaces * 10 < text.length
  }
}
