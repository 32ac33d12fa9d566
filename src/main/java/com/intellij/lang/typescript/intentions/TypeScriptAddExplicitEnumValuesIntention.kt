package com.intellij.lang.typescript.intentions

import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSLiteralExpression
import kotlin.math.abs

/**
 * Writes the values of enum members out; the enum value hints show them as it would write them, in the number
 * format of the member before.
 */
class TypeScriptAddExplicitEnumValuesIntention {
  enum class NumberFormat(val prefix: String, val radix: Int) { Dec("", 10), Hex("0x", 16), Oct("0o", 8), Bin("0b", 2) }

  companion object {
    /** The format a number literal is written in; decimal for any other expression. */
    fun getNumberFormat(expression: JSExpression): NumberFormat {
      val text = (expression as? JSLiteralExpression)?.text?.lowercase() ?: return NumberFormat.Dec
      // The text is lowercased, so "0X1F" counts as Hex. Dec's empty prefix would match any text,
      // so Dec is left to the fallback.
      return NumberFormat.entries.firstOrNull { it != NumberFormat.Dec && text.startsWith(it.prefix) } ?: NumberFormat.Dec
    }

    fun formatNumber(number: Int, format: NumberFormat): String =
      (if (number < 0) "-" else "") + format.prefix + abs(number.toLong()).toString(format.radix).uppercase()
  }
}
