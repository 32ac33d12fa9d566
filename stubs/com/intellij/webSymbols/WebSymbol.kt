// Stand-in for the IDE platform's Web Symbols core: symbols, scopes of symbols, and their names and kinds.
package com.intellij.webSymbols

import com.intellij.model.Pointer
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiElement
import com.intellij.util.containers.Stack
import com.intellij.webSymbols.completion.WebSymbolCodeCompletionItem
import com.intellij.webSymbols.documentation.WebSymbolDocumentation
import com.intellij.webSymbols.query.WebSymbolsCodeCompletionQueryParams
import com.intellij.webSymbols.query.WebSymbolsListSymbolsQueryParams
import com.intellij.webSymbols.query.WebSymbolsNameMatchQueryParams
import com.intellij.webSymbols.refactoring.WebSymbolRenameTarget
import com.intellij.webSymbols.search.WebSymbolSearchTarget

/** A container of symbols; by default a name matches or completes among the listed symbols of the kind. */
interface WebSymbolsScope : ModificationTracker {
  fun getSymbols(qualifiedKind: WebSymbolQualifiedKind, params: WebSymbolsListSymbolsQueryParams,
                 scope: Stack<WebSymbolsScope>): List<WebSymbolsScope> = emptyList()

  /**
   * Matching is exact here: a listed symbol matches only if its name is one of the names the
   * executor's names provider gives, which in this stub is the queried name alone, while the
   * platform also applies name conversion rules and matches symbols by their name patterns.
   */
  fun getMatchingSymbols(qualifiedName: WebSymbolQualifiedName, params: WebSymbolsNameMatchQueryParams,
                         scope: Stack<WebSymbolsScope>): List<WebSymbol> {
    val names = params.queryExecutor.namesProvider.getNames(qualifiedName)
    return getSymbols(qualifiedName.qualifiedKind, WebSymbolsListSymbolsQueryParams(params.queryExecutor), scope)
      .filterIsInstance<WebSymbol>().filter { it.name in names }
  }

  fun getCodeCompletions(qualifiedName: WebSymbolQualifiedName, params: WebSymbolsCodeCompletionQueryParams,
                         scope: Stack<WebSymbolsScope>): List<WebSymbolCodeCompletionItem> =
    getSymbols(qualifiedName.qualifiedKind, WebSymbolsListSymbolsQueryParams(params.queryExecutor), scope)
      .filterIsInstance<WebSymbol>().filter { it.name.startsWith(qualifiedName.name) }
      .map { WebSymbolCodeCompletionItem(it.name, symbol = it) }

  /** Whether symbols of the kind from this scope hide those of the other scopes. */
  fun isExclusiveFor(qualifiedKind: WebSymbolQualifiedKind): Boolean = false

  fun createPointer(): Pointer<out WebSymbolsScope?>

  override fun getModificationCount(): Long = 0
}

interface WebSymbol : WebSymbolsScope {
  val origin: WebSymbolOrigin
  val namespace: String
  val kind: String
  val name: String
  val description: String? get() = null
  val apiStatus: WebSymbolApiStatus get() = WebSymbolApiStatus.Stable
  val type: Any? get() = null
  val required: Boolean? get() = null
  val properties: Map<String, Any> get() = emptyMap()
  val searchTarget: WebSymbolSearchTarget? get() = null
  val renameTarget: WebSymbolRenameTarget? get() = null
  val qualifiedKind: WebSymbolQualifiedKind get() = WebSymbolQualifiedKind(namespace, kind)

  override fun createPointer(): Pointer<out WebSymbol>

  fun createDocumentation(location: PsiElement?): WebSymbolDocumentation? = WebSymbolDocumentation.create(this, location)

  companion object {
    const val NAMESPACE_JS: String = "js"
    const val NAMESPACE_HTML: String = "html"
    val JS_PROPERTIES: WebSymbolQualifiedKind = WebSymbolQualifiedKind(NAMESPACE_JS, "properties")
    val HTML_ELEMENTS: WebSymbolQualifiedKind = WebSymbolQualifiedKind(NAMESPACE_HTML, "elements")
    val HTML_ATTRIBUTES: WebSymbolQualifiedKind = WebSymbolQualifiedKind(NAMESPACE_HTML, "attributes")
  }
}

/** A symbol declared by a PSI element. */
interface PsiSourcedWebSymbol : WebSymbol {
  val source: PsiElement?
}

sealed class WebSymbolApiStatus {
  object Stable : WebSymbolApiStatus()
  class Deprecated(val message: String?) : WebSymbolApiStatus()
  class Experimental(val message: String?) : WebSymbolApiStatus()
}

/** Where a symbol comes from: a framework, a library and its version. */
class WebSymbolOrigin(val framework: String? = null, val library: String? = null, val version: String? = null) {
  companion object {
    private val EMPTY = WebSymbolOrigin()
    fun empty(): WebSymbolOrigin = EMPTY
  }
}

data class WebSymbolQualifiedKind(val namespace: String, val kind: String)

data class WebSymbolQualifiedName(val namespace: String, val kind: String, val name: String) {
  val qualifiedKind: WebSymbolQualifiedKind get() = WebSymbolQualifiedKind(namespace, kind)
}
