package com.intellij.lang.typescript.tsc.gen

import com.intellij.lang.typescript.compiler.TypeScriptService

/**
 * Where transferred objects come from: the service, its project and type checker, and the file of the request.
 */
class TypeScriptServerTypeCheckerContext(
  val ideProjectId: Int,
  val ideTypeCheckerId: Int,
  val requestUri: String,
  val service: TypeScriptService,
)

/**
 * Works only on a TypeBase. The builder stores the context on every type it builds, so the lookup
 * is not null for those.
 */
fun Type.getIdeTypeCheckerContext(): TypeScriptServerTypeCheckerContext =
  (this as TypeBase).data[TypeObjectProperty.ideTypeCheckerContext] as TypeScriptServerTypeCheckerContext

/**
 * As for types: only a SymbolBase built from the service carries the context.
 */
fun Symbol.getIdeTypeCheckerContext(): TypeScriptServerTypeCheckerContext =
  (this as SymbolBase).data[SymbolObjectProperty.ideTypeCheckerContext] as TypeScriptServerTypeCheckerContext

/**
 * False for a type the service sent as its id alone that the IDE no longer keeps.
 */
fun Type.hasTypeBody(): Boolean = (this as TypeBase).data.containsKey(TypeObjectProperty.flags)

/**
 * Unchecked cast, so call it only where the flags show a boolean literal.
 */
fun Type.asFreshableIntrinsicType(): FreshableIntrinsicType = this as FreshableIntrinsicType
