/*
 * Gives access to the localized JavaScript parser strings in messages.JavaScriptParser, through a
 * single DynamicBundle created with the object.
 */
package com.intellij.lang.javascript

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

object JavaScriptParserBundle {
  @NonNls
  const val BUNDLE: String = "messages.JavaScriptParser"

  private val bundle = DynamicBundle(JavaScriptParserBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String = bundle.getMessage(key, *params)

  /**
   * Use this instead of message when the text is stored before it is shown; the Supplier looks the
   * key up again each time it is called.
   */
  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): Supplier<@Nls String> = bundle.getLazyMessage(key, *params)
}
