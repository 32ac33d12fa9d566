/*
 * Looks up localized JavaScript messages by key in a DynamicBundle and fills their placeholders
 * from the given parameters.
 */
package com.intellij.lang.javascript

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

/**
 * Message bundle backed by the messages.JavaScriptBundle properties file.
 */
object JavaScriptBundle {
  @NonNls
  const val BUNDLE: String = "messages.JavaScriptBundle"

  private val bundle = DynamicBundle(JavaScriptBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String = bundle.getMessage(key, *params)
}
