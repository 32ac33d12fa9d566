/*
 * Sends a command built by createCommand through TypeScriptCompilerService.sendCommandSuspending
 * and passes the answer element to processResult; a null answer or element yields null and skips
 * processResult.
 */
package com.intellij.lang.typescript.compiler

import com.google.gson.JsonObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.openapi.application.ApplicationManager
import kotlin.coroutines.CoroutineContext

internal abstract class TypeScriptCompilerServiceRequest<ArgsT, Result>(
  args: ArgsT,
  private val service: TypeScriptCompilerService,
  coroutineContext: CoroutineContext
) : TypeScriptServiceRequest<ArgsT, Result>(args, service.project, coroutineContext) {

  abstract fun createCommand(): JSLanguageServiceSimpleCommand

  abstract suspend fun processResult(answer: JsonObject): Result?

  override suspend fun doExecute(): Result? =
    service.sendCommandSuspending(createCommand())?.answer?.element
      .also {
        // Only in unit test mode is the raw element, possibly null, checked by
        // assertIsNotNoProjectError before processing.
        if (ApplicationManager.getApplication().isUnitTestMode) {
          assertIsNotNoProjectError(it)
        }
      }
      ?.let<JsonObject, Result?> {
        processResult(it)
      }

}
