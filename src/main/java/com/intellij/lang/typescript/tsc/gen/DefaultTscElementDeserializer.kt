/*
 * Turns a Gson JSON tree into plain values; objects and arrays go to their own deserializers with
 * the same id table, and JSON null or any other element yields null.
 */
package com.intellij.lang.typescript.tsc.gen

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LazilyParsedNumber

object DefaultTscElementDeserializer : TscElementDeserializer<Any?> {

  override fun deserialize(data: JsonElement, idToObject: List<ObjectBuilder<*, *>>): Any? {
    return when (data) {
      is JsonPrimitive -> when {
        data.isNumber -> data.asNumber.let {
          // Lazily parsed numbers become Int only when every character is a digit: "42" gives 42,
          // while "-3" or "1.5" give -3.0 and 1.5.
          if (it is LazilyParsedNumber) {
            val stringValue = it.toString()
            val intOnly = stringValue.all { Character.isDigit(it) }
            if (intOnly) it.toInt() else it.toDouble()
          } else it
        }
        data.isString -> data.asString
        data.isBoolean -> data.asBoolean
        else -> null
      }
      is JsonObject -> TscObjectDeserializer.deserialize(data, idToObject)
      is JsonArray -> defaultTscArrayFactory.deserialize(data, idToObject)
      else -> null
    }
  }

}
