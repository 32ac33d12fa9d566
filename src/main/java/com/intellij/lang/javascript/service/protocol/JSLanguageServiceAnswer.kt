/*
 * Wraps one JSON reply from a language service and reads protocol fields from it: command, request
 * sequence, type, success flag, message and a no-info marker. The secondary constructor parses raw
 * text, and every accessor reads through element, which casts to JsonObject. getErrorMessage
 * builds on isSuccess, and logIfError builds on getErrorMessage.
 */
package com.intellij.lang.javascript.service.protocol

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.text.CharSequenceReader

class JSLanguageServiceAnswer(private val myElement: JsonElement) {

  constructor(s: CharSequence) : this(JsonParser()
                                        .parse(CharSequenceReader(s))) {
    // Only checked when JVM assertions are enabled; otherwise a non-object parses fine and fails
    // later in element.
    assert(myElement.isJsonObject)
  }

  val element: JsonObject
    get() = myElement as JsonObject

  fun getCommand(): String? {
    val child = element.get(COMMAND)
    return child?.asString
  }

  fun getSeq(): Int? {
    val child = element.get(SEQ)
    return child?.asInt
  }

  fun getType(): String? {
    val child = element.get(TYPE)
    return child?.asString
  }

  fun getProperty(name: String): @NlsSafe String? {
    val child = element.get(name)
    // Non-primitive children such as objects or arrays yield null instead of throwing from
    // asString.
    return child?.takeIf { it.isJsonPrimitive }?.asString
  }

  fun isSuccess(): Boolean {
    val successElement = element.get("success")
    // Only a boolean false under "success" gives false; a missing key, JSON null, a string or a
    // number all count as success.
    return successElement !is JsonPrimitive || !successElement.isBoolean || successElement.asBoolean
  }

  fun getErrorMessage(): @NlsSafe String? {
    if (isSuccess()) return null
    val messageElement = element.get("message")
    // A failed reply whose message is "No content available." is treated as having no error
    // message, so nothing is logged for it.
    if (messageElement is JsonPrimitive && messageElement.isString && "No content available." != messageElement.asString) {
      return messageElement.asString
    }
    return null
  }

  fun logIfError() {
    val message = getErrorMessage()
    if (message != null) {
      // In unit test mode the message is logged as an error, and any Throwable the logger raises
      // is swallowed so it never reaches the caller.
      if (ApplicationManager.getApplication().isUnitTestMode) {
        try {
          JSLanguageServiceQueue.Holder.LOGGER.error(Exception(message))
        }
        catch (ignore: Throwable) {
        }
      }
      else {
        JSLanguageServiceQueue.Holder.LOGGER.warn(message)
      }
    }
  }

  /**
   * True whenever the noInfo key is present, whatever its value.
   */
  val isEmpty: Boolean
    get() = element.has(NO_INFO_FLAG)

  override fun toString(): @NlsSafe String {
    return "JSLanguageCompilerAnswer{myElement=$myElement}"
  }

  companion object {
    const val COMMAND: @NlsSafe String = "command"
    const val SEQ: @NlsSafe String = "request_seq"
    const val TYPE: @NlsSafe String = "type"

    /**
     * Flag for empty object
     */
    const val NO_INFO_FLAG: @NlsSafe String = "noInfo"
  }
}
