/*
 * Requests a symbol's type from the compiler service by wrapping the args in a
 * TypeScriptGetSymbolTypeCommand; the reply's "body" object is the result.
 */
package com.intellij.lang.typescript.compiler

import com.google.gson.JsonObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetSymbolTypeCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetSymbolTypeRequestArgs
import kotlin.coroutines.CoroutineContext

internal class TypeScriptGetSymbolTypeRequest(
  args: TypeScriptGetSymbolTypeRequestArgs,
  service: TypeScriptCompilerService,
  coroutineContext: CoroutineContext
) : TypeScriptCompilerServiceRequest<TypeScriptGetSymbolTypeRequestArgs, JsonObject>(args, service, coroutineContext) {

  override fun createCommand(): JSLanguageServiceSimpleCommand = TypeScriptGetSymbolTypeCommand(args)

  /**
   * A reply without "body" gives null, so the caller sees the same result as for a missing answer.
   */
  override suspend fun processResult(answer: JsonObject): JsonObject? = answer.getAsJsonObject("body")

}
