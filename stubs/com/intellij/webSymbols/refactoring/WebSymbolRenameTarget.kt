// Stand-in for the IDE platform's WebSymbolRenameTarget: what a rename of a symbol works on.
package com.intellij.webSymbols.refactoring

import com.intellij.webSymbols.WebSymbol

class WebSymbolRenameTarget private constructor(symbol: WebSymbol) {
  companion object {
    fun create(symbol: WebSymbol): WebSymbolRenameTarget = WebSymbolRenameTarget(symbol)
  }
}
