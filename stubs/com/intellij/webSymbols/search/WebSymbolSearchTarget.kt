// Stand-in for the IDE platform's WebSymbolSearchTarget: what a usage search of a symbol looks for.
package com.intellij.webSymbols.search

import com.intellij.webSymbols.WebSymbol

class WebSymbolSearchTarget private constructor(symbol: WebSymbol) {
  companion object {
    fun create(symbol: WebSymbol): WebSymbolSearchTarget = WebSymbolSearchTarget(symbol)
  }
}
