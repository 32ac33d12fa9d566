// Stand-in for the IDE platform's StaticWebSymbolsScope: a scope of symbols that do not depend on the location.
package com.intellij.webSymbols.impl

import com.intellij.model.Pointer
import com.intellij.webSymbols.WebSymbolsScope
import com.intellij.webSymbols.context.WebSymbolsContextRulesProvider
import com.intellij.webSymbols.query.WebSymbolNameConversionRulesProvider

interface StaticWebSymbolsScope : WebSymbolsScope, WebSymbolsContextRulesProvider {
  fun getNameConversionRulesProvider(framework: String): WebSymbolNameConversionRulesProvider

  override fun createPointer(): Pointer<out StaticWebSymbolsScope?>
}
