/*
 * Turns the properties of a symbol's JS record type into property symbols, and filters them by the
 * names a query asks for. A symbol whose type is not a JSTypeBaseImpl yields no properties. Each
 * property symbol takes its type, required flag and read-only flag from the property's signature
 * when that signature is a PropertySignatureImpl.
 */
package com.intellij.javascript.webSymbols.symbols

import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureImpl
import com.intellij.model.Pointer
import com.intellij.webSymbols.WebSymbol
import com.intellij.webSymbols.WebSymbolQualifiedName
import com.intellij.webSymbols.WebSymbolsScope
import com.intellij.webSymbols.js.WebSymbolJsKind
import com.intellij.webSymbols.query.WebSymbolNamesProvider

/** A symbol for each property of the symbol's JS type, declared where the property is, else by the symbol's source. */
fun getJSPropertySymbols(symbol: JSWebSymbolBase<*>): List<WebSymbolsScope> =
  ((symbol.type as? JSTypeBaseImpl)?.asRecordTypeNoCache()?.properties ?: emptyList()).map { property ->
    val source = property.memberSource.allSourceElements.firstOrNull() as? JSElement ?: symbol.source
    // For any other property the signature is null, so type and required are null and read-only is
    // false.
    JSPropertySymbol(source, property.memberName, property as? PropertySignatureImpl)
  }

fun getMatchingJSPropertySymbols(symbol: JSWebSymbolBase<*>, qualifiedName: WebSymbolQualifiedName,
                                 namesProvider: WebSymbolNamesProvider): List<WebSymbol> {
  // The provider may give several forms of the name; a property matches when its name equals any
  // of them.
  val names = namesProvider.getNames(qualifiedName)
  return getJSPropertySymbols(symbol).filterIsInstance<WebSymbol>().filter { it.name in names }
}

private class JSPropertySymbol(source: JSElement, override val name: String, private val signature: PropertySignatureImpl?)
  : JSWebSymbolBase<JSElement>(source) {
  override val kind: String get() = WebSymbol.JS_PROPERTIES.kind
  override val jsKind: WebSymbolJsKind get() = WebSymbolJsKind.Property
  override val type: JSType? get() = signature?.jsType
  /**
   * Required is the negation of optional, so a property declared `x?: number` gives false.
   */
  override val required: Boolean? get() = signature?.let { !it.isOptional }
  override val properties: Map<String, Any> get() = super.properties + ("read-only" to (signature?.isReadonly == true))
  /**
   * A hard pointer holds the symbol itself, keeping its source and signature for as long as the
   * pointer lives.
   */
  override fun createPointer(): Pointer<JSPropertySymbol> = Pointer.hardPointer(this)
}
