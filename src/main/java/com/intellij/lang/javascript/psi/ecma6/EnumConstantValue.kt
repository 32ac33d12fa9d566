package com.intellij.lang.javascript.psi.ecma6

import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSPrefixExpression

/**
 * The value of an enum member: the literal it is initialized with, or for a member without initializer the number
 * of the member before plus one, 0 for the first.
 */
class EnumConstantValue private constructor(private val value: Any?) {
  val numericValue: Number? get() = value as? Double

  /** A string value in quotes. */
  val asString: String? get() = (value as? String)?.let { "\"$it\"" }

  companion object {
    @JvmStatic
    fun of(field: TypeScriptEnumField): EnumConstantValue {
      val initializer = field.initializer
      if (initializer == null) {
        val previous = generateSequence(field.prevSibling) { it.prevSibling }.filterIsInstance<TypeScriptEnumField>().firstOrNull()
        return EnumConstantValue(if (previous == null) 0.0 else (of(previous).value as? Double)?.plus(1))
      }
      val negated = initializer is JSPrefixExpression && initializer.node.findChildByType(JSTokenTypes.MINUS) != null
      val token = ((if (negated) initializer.children.firstOrNull { it is JSLiteralExpression } else initializer) as? JSLiteralExpression)
        ?.node?.firstChildNode ?: return EnumConstantValue(null)
      val text = token.text.replace("_", "")
      return EnumConstantValue(when (token.elementType) {
        JSTokenTypes.STRING_LITERAL -> if (negated) null else text.substring(1, text.length - 1)
        JSTokenTypes.NUMERIC_LITERAL -> (if (text.length > 2 && text[0] == '0' && text[1].lowercaseChar() in "xob")
          text.substring(2).toLongOrNull(when (text[1].lowercaseChar()) { 'x' -> 16; 'o' -> 8; else -> 2 })?.toDouble()
        else text.toDoubleOrNull())?.let { if (negated) -it else it }
        else -> null
      })
    }
  }
}
