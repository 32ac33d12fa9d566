// Stand-in for the IDE platform's Option: an on/off option of a parameter hints provider, as the user set it,
// else its default.
package com.intellij.codeInsight.hints

class Option(val id: String, private val defaultValue: Boolean) {
  @Volatile
  private var value: Boolean? = null

  fun get(): Boolean = value ?: defaultValue

  fun set(value: Boolean) {
    this.value = value
  }
}
