/*
 * Turns a constant expression into a literal type. getTypeFromConstant strips an optional leading
 * minus, takes the literal's first token and passes it to getLiteralType, which picks the type by
 * the token's kind. Number text goes through parseInteger for the 0x, 0o and 0b prefixes and
 * BigInt values, and string text goes through unquote.
 */
package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSPrefixExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.psi.types.primitives.JSNullType
import java.math.BigInteger

object JSTypeEvaluator {
  /**
   * The type of a constant: a literal, or a negated number literal. Like the type of the literal where it is written,
   * it widens to its primitive.
   */
  @JvmStatic
  fun getTypeFromConstant(expression: JSExpression): JSType? {
    // Only a prefix expression holding a minus token counts as negated. Without a minus, the
    // expression itself must be the literal, or the cast on the next line yields null and the
    // method returns null.
    val negated = expression is JSPrefixExpression && expression.node.findChildByType(JSTokenTypes.MINUS) != null
    val literal = (if (negated) expression.children.firstOrNull { it is JSLiteralExpression } else expression) as? JSLiteralExpression
    // The literal's first child node is the token whose element type decides the kind of type;
    // widening is always allowed here.
    val token = literal?.node?.firstChildNode ?: return null
    return getLiteralType(token, negated, JSTypeSourceFactory.createTypeSource(expression), true)
  }

  /**
   * The type of a literal token: "a", 1, 1n, true, false or null; negated for a number after a minus.
   */
  @JvmStatic
  fun getLiteralType(token: ASTNode, negated: Boolean, source: JSTypeSource, allowWidening: Boolean): JSType? {
    // Underscore separators are removed before parsing, so 1_000 reads as 1000. String tokens use
    // the raw token text instead.
    val text = token.text.replace("_", "")
    val sign = if (negated) -1 else 1
    return when (token.elementType) {
      // A minus before a string, boolean or null gives no type at all, not a type that ignores the
      // sign.
      JSTokenTypes.STRING_LITERAL, JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL -> if (negated) null else JSStringLiteralTypeImpl(unquote(token.text), allowWidening, source)
      // A trailing n marks a BigInt. For example, -0x10n drops the n, parses 0x10 as 16 and
      // multiplies by -1, giving -16.
      JSTokenTypes.NUMERIC_LITERAL -> if (text.endsWith("n")) {
        val value = parseInteger(text.dropLast(1)).multiply(BigInteger.valueOf(sign.toLong()))
        JSBigIntLiteralTypeImpl(value, allowWidening, source, value.toString())
      }
      else {
        val value = if (text.length > 2 && text[0] == '0' && text[1].lowercaseChar() in "xob") parseInteger(text).toDouble() else text.toDouble()
        JSNumberLiteralTypeImpl(sign * value, allowWidening, source, null)
      }
      JSTokenTypes.TRUE_KEYWORD, JSTokenTypes.FALSE_KEYWORD ->
        if (negated) null else JSBooleanLiteralTypeImpl(token.elementType == JSTokenTypes.TRUE_KEYWORD, allowWidening, source)
      JSTokenTypes.NULL_KEYWORD -> if (negated) null else JSNullType(source)
      else -> null
    }
  }

  private fun parseInteger(text: String): BigInteger =
    if (text.length > 2 && text[0] == '0' && text[1].lowercaseChar() in "xob") {
      // The radix follows the second character: x is 16, o is 8, and anything else that passed the
      // check (b) is 2. Only the digits after the prefix are parsed.
      BigInteger(text.substring(2), when (text[1].lowercaseChar()) { 'x' -> 16; 'o' -> 8; else -> 2 })
    }
    else BigInteger(text)

  /**
   * Drops the first and last characters, which are the quotes, then replaces each backslash pair.
   * \n, \t and \r become control characters, and any other escaped character is kept without its
   * backslash, so \" gives ".
   */
  private fun unquote(text: String): String =
    Regex("\\\\(.)").replace(text.substring(1, text.length - 1)) {
      when (val c = it.groupValues[1]) { "n" -> "\n"; "t" -> "\t"; "r" -> "\r"; else -> c }
    }
}
