package com.intellij.lang.typescript.compiler

import com.google.gson.JsonObject
import com.intellij.lang.javascript.service.JSLanguageServiceQueue

/**
 * Reports an answer saying the file is in no project of the service: the file was not opened before the request.
 */
internal fun assertIsNotNoProjectError(answer: JsonObject?) {
  val success = answer?.get("success")
  val message = answer?.get("message")
  // Logs only when success is false and message starts with "No Project". A null answer or missing
  // fields log nothing.
  if (success != null && success.isJsonPrimitive && !success.asBoolean && message != null && message.isJsonPrimitive &&
      message.asString.startsWith("No Project")) {
    JSLanguageServiceQueue.Holder.LOGGER.error("The service has no project for the request: $answer")
  }
}
