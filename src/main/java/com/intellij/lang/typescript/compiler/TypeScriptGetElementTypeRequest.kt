/*
 * Asks the compiler service for an element's type: createCommand wraps the request args in a
 * TypeScriptGetElementTypeCommand, and processResult returns the answer's "body" object.
 */
package com.intellij.lang.typescript.compiler

import com.google.gson.JsonObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeRequestArgs
import kotlin.coroutines.CoroutineContext

internal class TypeScriptGetElementTypeRequest(
  args: TypeScriptGetElementTypeRequestArgs,
  service: TypeScriptCompilerService,
  coroutineContext: CoroutineContext
) : TypeScriptCompilerServiceRequest<TypeScriptGetElementTypeRequestArgs, JsonObject>(args, service, coroutineContext) {

  override fun createCommand(): JSLanguageServiceSimpleCommand = TypeScriptGetElementTypeCommand(args)

  /**
   * Returns null when the answer has no "body" member; Gson's getAsJsonObject casts, so a body
   * that is not an object throws instead.
   */
  override suspend fun processResult(answer: JsonObject): JsonObject? = answer.getAsJsonObject("body")

}
