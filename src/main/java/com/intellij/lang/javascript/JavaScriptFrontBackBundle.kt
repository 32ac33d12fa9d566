/*
 * Gives access to localized strings from the messages.JavaScriptFrontBackBundle resource bundle,
 * through one shared DynamicBundle.
 */
package com.intellij.lang.javascript

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

object JavaScriptFrontBackBundle {
  @NonNls
  const val BUNDLE: String = "messages.JavaScriptFrontBackBundle"

  private val bundle = DynamicBundle(JavaScriptFrontBackBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String = bundle.getMessage(key, *params)

  /**
   * The text is looked up only when the returned Supplier is called, so it follows the locale in
   * effect at that moment rather than at creation.
   */
  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): Supplier<@Nls String> = bundle.getLazyMessage(key, *params)
}
