// Stand-in for the IDE platform's web-types support: the JSON loader, the symbols a web-types file contributes
// and a scope over loaded web-types files.
package com.intellij.webSymbols.webTypes

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.model.Pointer
import com.intellij.util.containers.MultiMap
import com.intellij.util.containers.Stack
import com.intellij.webSymbols.WebSymbol
import com.intellij.webSymbols.WebSymbolApiStatus
import com.intellij.webSymbols.WebSymbolOrigin
import com.intellij.webSymbols.WebSymbolQualifiedKind
import com.intellij.webSymbols.WebSymbolsScope
import com.intellij.webSymbols.context.WebSymbolsContextKindRules
import com.intellij.webSymbols.impl.StaticWebSymbolsScope
import com.intellij.webSymbols.query.WebSymbolNameConversionRulesProvider
import com.intellij.webSymbols.query.WebSymbolsListSymbolsQueryParams

/** A web-types file: the library it describes and what it contributes, as "contributions": {namespace: {kind: [symbol]}}. */
class WebTypes private constructor(private val json: JsonObject) {
  val name: String? get() = json.text("name")
  val version: String? get() = json.text("version")
  val framework: String? get() = json.text("framework")

  internal fun rootSymbols(kind: WebSymbolQualifiedKind): List<WebSymbol> =
    json.getAsJsonObject("contributions").symbols(kind, WebSymbolOrigin(framework, name, version))

  companion object {
    /** Reads web-types JSON text; fails on anything else. */
    @JvmStatic
    fun read(text: String): WebTypes = WebTypes(JsonParser.parseString(text).asJsonObject)
  }
}

private fun JsonObject.text(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

private fun JsonElement?.objects(): List<JsonObject> =
  if (this != null && isJsonArray) asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject } else emptyList()

/** The symbols of the kind under json[namespace][kind], and under json[kind] when the container is of that namespace. */
private fun JsonObject?.symbols(kind: WebSymbolQualifiedKind, origin: WebSymbolOrigin, ownNamespace: String? = null): List<WebSymbol> {
  if (this == null) return emptyList()
  val nested = get(kind.namespace)?.takeIf { it.isJsonObject }?.asJsonObject?.get(kind.kind).objects()
  val own = if (ownNamespace == kind.namespace) get(kind.kind).objects() else emptyList()
  return (own + nested).map { WebTypesSymbol(origin, kind, it) }
}

private class WebTypesSymbol(override val origin: WebSymbolOrigin, qualifiedKind: WebSymbolQualifiedKind, private val json: JsonObject) : WebSymbol {
  override val namespace: String = qualifiedKind.namespace
  override val kind: String = qualifiedKind.kind
  override val name: String = json.text("name") ?: ""
  override val description: String? get() = json.text("description")
  override val type: Any? get() = json.text("type") ?: json.getAsJsonObject("value")?.text("type")
  override val required: Boolean? get() = json.get("required")?.asBoolean
  override val apiStatus: WebSymbolApiStatus
    get() = if (json.get("deprecated")?.asBoolean == true) WebSymbolApiStatus.Deprecated(null) else WebSymbolApiStatus.Stable

  override fun getSymbols(qualifiedKind: WebSymbolQualifiedKind, params: WebSymbolsListSymbolsQueryParams,
                          scope: Stack<WebSymbolsScope>): List<WebSymbolsScope> = json.symbols(qualifiedKind, origin, namespace)

  override fun createPointer(): Pointer<WebTypesSymbol> = Pointer.hardPointer(this)

  override fun toString(): String = "$namespace/$kind/$name"
}

/** A scope over the symbols of the web-types files added to it; its count grows with each change. */
abstract class WebTypesScopeBase : StaticWebSymbolsScope {
  private val webTypes = java.util.concurrent.CopyOnWriteArrayList<WebTypes>()
  @Volatile
  private var modificationCount = 0L

  fun addWebTypes(added: WebTypes) {
    webTypes.add(added)
    modificationCount++
  }

  fun removeWebTypes(removed: WebTypes) {
    if (webTypes.remove(removed)) modificationCount++
  }

  override fun getSymbols(qualifiedKind: WebSymbolQualifiedKind, params: WebSymbolsListSymbolsQueryParams,
                          scope: Stack<WebSymbolsScope>): List<WebSymbolsScope> = webTypes.flatMap { it.rootSymbols(qualifiedKind) }

  override fun getModificationCount(): Long = modificationCount

  /**
   * Context rules and name conversion rules are always empty in this stub, while the platform
   * takes them from the loaded web-types files.
   */
  override fun getContextRules(): MultiMap<String, WebSymbolsContextKindRules> = MultiMap.create()

  override fun getNameConversionRulesProvider(framework: String): WebSymbolNameConversionRulesProvider =
    object : WebSymbolNameConversionRulesProvider {}
}
