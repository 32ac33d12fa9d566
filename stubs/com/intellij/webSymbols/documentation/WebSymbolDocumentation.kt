// Stand-in for the IDE platform's WebSymbolDocumentation: the documentation of a symbol.
package com.intellij.webSymbols.documentation

import com.intellij.psi.PsiElement
import com.intellij.webSymbols.WebSymbol

data class WebSymbolDocumentation(val definition: String, val definitionDetails: String?, val description: String?, val header: String?) {
  companion object {
    fun create(symbol: WebSymbol, location: PsiElement?, definition: String = symbol.name, definitionDetails: String? = null,
               description: String? = symbol.description, header: String? = null): WebSymbolDocumentation =
      WebSymbolDocumentation(definition, definitionDetails, description, header)
  }
}
