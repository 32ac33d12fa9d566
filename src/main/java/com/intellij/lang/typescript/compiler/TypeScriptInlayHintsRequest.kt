/*
 * Fetches inlay hints from the compiler service through a TypeScriptInlayHintsCommand; unlike the
 * type requests, its result is the reply's "body" as a JSON array.
 */
package com.intellij.lang.typescript.compiler

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptInlayHintsCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptInlayHintsRequestArgs
import kotlin.coroutines.CoroutineContext

internal class TypeScriptInlayHintsRequest(
  args: TypeScriptInlayHintsRequestArgs,
  service: TypeScriptCompilerService,
  context: CoroutineContext
) : TypeScriptCompilerServiceRequest<TypeScriptInlayHintsRequestArgs, JsonArray>(args, service, context) {

  override fun createCommand(): JSLanguageServiceSimpleCommand = TypeScriptInlayHintsCommand(args)

  /**
   * Null when "body" is absent; Gson's getAsJsonArray casts, so a body that is not an array fails
   * instead of returning null.
   */
  override suspend fun processResult(answer: JsonObject): JsonArray? = answer.getAsJsonArray("body")

}
