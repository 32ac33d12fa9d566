package com.intellij.lang.javascript.psi

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat

/**
 * The text of a type, as its parts append it.
 */
class JSTypeTextBuilder {
  private val myText = StringBuilder()

  /**
   * Returns this so that calls can be chained.
   */
  fun append(text: String): JSTypeTextBuilder = apply { myText.append(text) }

  /** The types with the separator between them; an unknown one is any. */
  fun append(types: List<JSType?>, separator: String, format: TypeTextFormat): JSTypeTextBuilder = apply {
    types.forEachIndexed { i, type ->
      if (i > 0) append(separator)
      // Example: [string, null] with " | " gives "string | any". An empty list appends nothing.
      if (type == null) append("any") else type.buildTypeText(format, this)
    }
  }

  override fun toString(): String = myText.toString()
}
