// Stand-in for the IDE platform's WebSymbolCodeCompletionItem: a name offered in completion.
package com.intellij.webSymbols.completion

import com.intellij.webSymbols.WebSymbol

data class WebSymbolCodeCompletionItem(val name: String, val isCompleteAfterInsert: Boolean = false, val symbol: WebSymbol? = null)
