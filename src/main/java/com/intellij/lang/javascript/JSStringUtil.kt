package com.intellij.lang.javascript

/** Text helpers for JavaScript names. */
object JSStringUtil {
  /**
   * Only the first character changes: fooBar becomes FooBar. Empty and null come back as they are.
   */
  @JvmStatic
  fun toPascalCase(name: String?): String? = name?.replaceFirstChar(Char::uppercaseChar)
}
