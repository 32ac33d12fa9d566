package com.intellij.lang.javascript.psi

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl

/**
 * The type of a function: (a: A, b?: B) => R.
 */
interface JSFunctionType : JSType {
  /**
   * In the order they are written, one for each parameter of the signature.
   */
  val parameters: List<JSParameterTypeDecoratorImpl>

  /** Null when not known. */
  val returnType: JSType?

  /** The parameters in parentheses, then the separator and the return type: "(a: A) => R" or, in a record, "(a: A): R". */
  fun buildSignatureText(format: TypeTextFormat, builder: JSTypeTextBuilder, returnSeparator: String)
}
