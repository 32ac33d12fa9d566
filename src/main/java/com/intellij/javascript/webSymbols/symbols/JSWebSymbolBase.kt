/*
 * Base for web symbols backed by a JavaScript PSI element. The description, API status, type and
 * documentation all come from that source element. When a query asks for JS properties, the symbol
 * answers through the shared property helpers and passes itself in. Every other kind yields
 * nothing. Identity rests on concrete class, source and name, and subclasses must provide `jsKind`
 * and `createPointer`.
 */
package com.intellij.javascript.webSymbols.symbols

import com.intellij.javascript.webSymbols.documentation.JSWebSymbolDocumentationCustomizer
import com.intellij.javascript.webSymbols.documentation.getJSDocumentationProviderFor
import com.intellij.javascript.webSymbols.documentation.renderDocComment
import com.intellij.javascript.webSymbols.getApiStatus
import com.intellij.javascript.webSymbols.renderJsTypeForDocs
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSElementBase
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeOwner
import com.intellij.model.Pointer
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.util.text.Strings
import com.intellij.psi.PsiElement
import com.intellij.util.containers.Stack
import com.intellij.webSymbols.PsiSourcedWebSymbol
import com.intellij.webSymbols.WebSymbol
import com.intellij.webSymbols.WebSymbolApiStatus
import com.intellij.webSymbols.WebSymbolOrigin
import com.intellij.webSymbols.WebSymbolQualifiedKind
import com.intellij.webSymbols.WebSymbolQualifiedName
import com.intellij.webSymbols.WebSymbolsScope
import com.intellij.webSymbols.documentation.WebSymbolDocumentation
import com.intellij.webSymbols.js.WebSymbolJsKind
import com.intellij.webSymbols.query.WebSymbolsListSymbolsQueryParams
import com.intellij.webSymbols.query.WebSymbolsNameMatchQueryParams
import com.intellij.webSymbols.refactoring.WebSymbolRenameTarget
import com.intellij.webSymbols.search.WebSymbolSearchTarget
import java.util.Objects

abstract class JSWebSymbolBase<T : JSElement>(override val source: T) : PsiSourcedWebSymbol {

  override val origin: WebSymbolOrigin
    get() = WebSymbolOrigin.empty()

  override val namespace: String
    get() = WebSymbol.NAMESPACE_JS

  override val description: String?
    get() = source?.let { getJSDocumentationProviderFor(it).renderDocComment(it) }

  override val apiStatus: WebSymbolApiStatus
    get() = (source as? JSElementBase)?.getApiStatus() ?: WebSymbolApiStatus.Stable

  override val type: Any?
    get() = (source as? JSTypeOwner)?.jsType

  override val properties: Map<String, Any>
    get() = mapOf("kind" to jsKind)

  abstract val jsKind: WebSymbolJsKind

  override fun getSymbols(qualifiedKind: WebSymbolQualifiedKind,
                          params: WebSymbolsListSymbolsQueryParams,
                          scope: Stack<WebSymbolsScope>): List<WebSymbolsScope> =
    when (qualifiedKind) {
      WebSymbol.JS_PROPERTIES -> {
        // Property listing is delegated with this symbol as the owner. Every other qualified kind
        // returns an empty list.
        getJSPropertySymbols(this)
      }
      else -> {
        emptyList()
      }
    }

  override fun getMatchingSymbols(qualifiedName: WebSymbolQualifiedName,
                                  params: WebSymbolsNameMatchQueryParams,
                                  scope: Stack<WebSymbolsScope>): List<WebSymbol> =
    when (qualifiedName.qualifiedKind) {
      WebSymbol.JS_PROPERTIES -> {
        // The query executor's names provider is passed through, so property names are matched
        // with the same name rules as the running query.
        getMatchingJSPropertySymbols(this, qualifiedName, params.queryExecutor.namesProvider)
      }
      else -> {
        emptyList()
      }
    }

  override fun isExclusiveFor(qualifiedKind: WebSymbolQualifiedKind): Boolean =
    when (qualifiedKind) {
      // properties are exclusive only when the symbol's type is source-strict
      WebSymbol.JS_PROPERTIES -> (type as? JSType)?.isSourceStrict == true
      else -> false
    }

  override val searchTarget: WebSymbolSearchTarget?
    get() = WebSymbolSearchTarget.create(this)

  override val renameTarget: WebSymbolRenameTarget?
    get() = WebSymbolRenameTarget.create(this)

  override fun equals(other: Any?): Boolean {
    // Equality requires the exact same runtime class. Two different subclasses wrapping the same
    // source and name are therefore not equal.
    return other === this
           || other is JSWebSymbolBase<*>
           && other.javaClass == this.javaClass
           && other.source == this.source
           && other.name == this.name
  }

  override fun hashCode(): Int {
    // The hash uses only source and name. Since equal symbols share both, this stays consistent
    // with `equals`.
    return Objects.hash(source, name)
  }

  abstract override fun createPointer(): Pointer<out JSWebSymbolBase<T>>

  override fun createDocumentation(location: PsiElement?): WebSymbolDocumentation? {
    // A printer exists only when there is a source. Its location later becomes the documentation
    // header.
    val printer = source?.let { JSWebSymbolDocumentationCustomizer.JSWebSymbolDeclarationDocPrinter(it, location) }
    val details = printer?.getDefinitionDocWithDetails()
    // The definition tries three options in order. First is the printer's definition. Next is the
    // JS type text rendered for the navigation name, or the symbol name when the source is not a
    // `NavigationItem`. Last is the name with XML entities escaped, so it can sit safely in HTML
    // documentation.
    return WebSymbolDocumentation.create(
      this, location,
      definition = details?.first
                   ?: renderJsTypeForDocs((source as? NavigationItem)?.name ?: name, location)
                   ?: Strings.escapeXmlEntities(name),
      definitionDetails = details?.second,
      header = printer?.location
    )
  }
}
