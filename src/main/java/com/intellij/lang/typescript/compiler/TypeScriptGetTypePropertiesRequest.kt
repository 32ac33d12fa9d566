/*
 * Asks the compiler service for a type's properties: the args go into a
 * TypeScriptGetTypePropertiesCommand, and the "body" object of the reply is returned unchanged.
 */
package com.intellij.lang.typescript.compiler

import com.google.gson.JsonObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetTypePropertiesCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetTypePropertiesRequestArgs
import kotlin.coroutines.CoroutineContext

internal class TypeScriptGetTypePropertiesRequest(
  args: TypeScriptGetTypePropertiesRequestArgs,
  service: TypeScriptCompilerService,
  coroutineContext: CoroutineContext
) : TypeScriptCompilerServiceRequest<TypeScriptGetTypePropertiesRequestArgs, JsonObject>(args, service, coroutineContext) {

  override fun createCommand(): JSLanguageServiceSimpleCommand = TypeScriptGetTypePropertiesCommand(args)

  /**
   * No parsing happens here; the caller receives the raw "body" JSON, or null when the reply lacks
   * it.
   */
  override suspend fun processResult(answer: JsonObject): JsonObject? = answer.getAsJsonObject("body")

}
