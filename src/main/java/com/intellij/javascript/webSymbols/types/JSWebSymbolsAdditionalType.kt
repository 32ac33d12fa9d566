/*
 * A JS record type whose properties are not stored but looked up on demand. Each property lookup
 * runs a web-symbols query for "js"/"properties" in the given PSI context. Matching symbols are
 * turned into property signatures. The type has no indexers, no call signatures and no private
 * properties. In any text format other than SIMPLE it renders as the any type.
 */
package com.intellij.javascript.webSymbols.types

import com.intellij.javascript.webSymbols.toJSImplicitElement
import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureImpl
import com.intellij.psi.PsiElement
import com.intellij.util.Function
import com.intellij.util.ProcessingContext
import com.intellij.webSymbols.WebSymbol
import com.intellij.webSymbols.query.WebSymbolsQueryExecutorFactory
import com.intellij.webSymbols.utils.asSingleSymbol

internal class JSWebSymbolsAdditionalType(
  private val context: PsiElement,
  source: JSTypeSource,
) : JSTypeBaseImpl(source), JSRecordType {

  /**
   * Built on the first lookup and reused for every query of this type; initialization is
   * synchronized, as lookups may come from several threads.
   */
  private val queryExecutor by lazy {
    WebSymbolsQueryExecutorFactory.create(context)
  }

  override fun copyWithNewSource(newSource: JSTypeSource): JSType =
    JSWebSymbolsAdditionalType(context, newSource)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    if (format == TypeTextFormat.SIMPLE) {
      // SIMPLE format prints "#" followed by the class's simple name, for example
      // "#JSWebSymbolsAdditionalType".
      builder.append("#" + this::class.java.getSimpleName())
    }
    else {
      JSAnyType.get(source).buildTypeText(format, builder)
    }
  }

  override fun copyTypeHierarchy(transform: Function<in JSType?, out JSType?>, newSource: JSTypeSource): JSType =
    this

  override fun asRecordTypeNoCache(): JSRecordType =
    this


  override fun isEquivalentToWithSameClass(type: JSType, context: ProcessingContext?, allowResolve: Boolean): Boolean =
    type is JSWebSymbolsAdditionalType && type.context == this.context && type.source == source

  override fun findIndexer(parameterTypeClass: Class<out JSType>): JSRecordType.IndexSignature? =
    null

  @Deprecated("Deprecated in Java", ReplaceWith("null"))
  override fun findIndexer(kind: JSRecordType.IndexSignatureKind): JSRecordType.IndexSignature? =
    null

  override fun getIndexSignatures(): List<JSRecordType.IndexSignature> =
    emptyList()

  override fun findPropertySignature(name: String): JSRecordType.PropertySignature? =
    queryExecutor.runNameMatchQuery("js", "properties", name).asSingleSymbol()
      ?.toPropertySignature()

  override fun hasProperty(name: String): Boolean =
    findPropertySignature(name) != null

  override fun getProperties(): List<JSRecordType.PropertySignature> =
    queryExecutor.runCodeCompletionQuery("js", "properties", "", 0)
      .asSequence()
      .filter { !it.isCompleteAfterInsert }
      .flatMap { queryExecutor.runNameMatchQuery("js", "properties", it.name) }
      .map { it.toPropertySignature() }
      .sortedBy { it.memberName }
      .toList()

  override fun getPropertyNames(): Set<String> =
    properties.mapTo(HashSet()) { it.memberName }

  override fun hasProperties(): Boolean =
    propertyNames.isNotEmpty()

  override fun hasMembers(): Boolean =
    hasProperties()

  override fun getTypeMembers(): List<JSRecordType.TypeMember> =
    properties

  override fun getCallSignatures(): List<JSRecordType.CallSignature> =
    emptyList()

  override fun findPrivatePropertySignature(name: String, depth: Int): JSRecordType.PropertySignature? =
    null

  override fun isWeak(): Boolean =
    false

  override fun hasIndexers(): Boolean =
    false

  private fun WebSymbol.toPropertySignature(): JSRecordType.PropertySignature =
    PropertySignatureImpl(
      name,
      type as? JSType,
      required == false,
      properties["read-only"] == true,
      toJSImplicitElement(context)
    )
}
