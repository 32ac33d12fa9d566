// Stand-in for the IDE platform's Web Symbols context: the framework of a location, its rules and change topic.
package com.intellij.webSymbols.context

import com.intellij.util.containers.MultiMap
import com.intellij.util.messages.Topic

class WebSymbolsContext(val framework: String?)

/** When a kind of context (such as a framework) is on. */
class WebSymbolsContextKindRules

interface WebSymbolsContextRulesProvider {
  fun getContextRules(): MultiMap<String, WebSymbolsContextKindRules>
}

fun interface WebSymbolContextChangeListener {
  fun contextMayHaveChanged()

  companion object {
    @JvmField
    val TOPIC: Topic<WebSymbolContextChangeListener> = Topic("Web Symbols context may have changed", WebSymbolContextChangeListener::class.java)
  }
}
