// Stand-in for the IDE platform's JSON PSI implementations and JSON file.
package com.intellij.json.psi.impl

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.json.JsonLanguage
import com.intellij.json.psi.*
import com.intellij.lang.ASTNode
import com.intellij.psi.FileViewProvider

open class JsonValueImpl(node: ASTNode) : ASTWrapperPsiElement(node), JsonValue

class JsonObjectImpl(node: ASTNode) : JsonValueImpl(node), JsonObject {
  override fun getPropertyList(): List<JsonProperty> = children.filterIsInstance<JsonProperty>()

  override fun findProperty(name: String): JsonProperty? = propertyList.firstOrNull { it.name == name }
}

class JsonArrayImpl(node: ASTNode) : JsonValueImpl(node), JsonArray {
  override fun getValueList(): List<JsonValue> = children.filterIsInstance<JsonValue>()
}

/** A property: its name, a string literal, then its value. */
class JsonPropertyImpl(node: ASTNode) : ASTWrapperPsiElement(node), JsonProperty {
  override fun getName(): String = (children.firstOrNull() as? JsonStringLiteral)?.value ?: ""

  override fun getValue(): JsonValue? = children.filterIsInstance<JsonValue>().getOrNull(1)
}

class JsonStringLiteralImpl(node: ASTNode) : JsonValueImpl(node), JsonStringLiteral {
  override fun getValue(): String {
    val text = text
    val quoted = text.length >= 2 && (text[0] == '"' || text[0] == '\'') && text.last() == text[0]
    val body = if (quoted) text.substring(1, text.length - 1) else text.removePrefix("\"").removePrefix("'")
    return Regex("""\\(u[0-9a-fA-F]{4}|.)""").replace(body) {
      val escape = it.groupValues[1]
      when (escape[0]) {
        'u' -> escape.substring(1).toInt(16).toChar().toString()
        'n' -> "\n"
        't' -> "\t"
        'r' -> "\r"
        'b' -> "\b"
        'f' -> "\u000C"
        else -> escape
      }
    }
  }
}

class JsonNumberLiteralImpl(node: ASTNode) : JsonValueImpl(node), JsonNumberLiteral {
  /**
   * Text that is not a number returns NaN in this stub, while the platform parses it with
   * Double.parseDouble, which throws.
   */
  override fun getValue(): Double = text.toDoubleOrNull() ?: Double.NaN
}

class JsonBooleanLiteralImpl(node: ASTNode) : JsonValueImpl(node), JsonBooleanLiteral {
  override fun getValue(): Boolean = text == "true"
}

class JsonFileImpl(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, JsonLanguage.INSTANCE)
