package com.intellij.lang.typescript.compiler

/**
 * Which inlay hints the service is asked for, from the IDE's hint settings: parameter names, the types of function
 * parameters, of variables and fields and of function returns, and enum member values.
 */
class InlayHintsPreferences(
  val parameterName: Boolean,
  val functionParameterType: Boolean,
  val variableType: Boolean,
  val functionLikeReturnType: Boolean,
  val enumMemberValue: Boolean,
) {
  /**
   * False only when all five kinds are off, as in InlayHintsPreferences(false, false, false,
   * false, false).
   */
  val anyEnabled: Boolean
    get() = parameterName || functionParameterType || variableType || functionLikeReturnType || enumMemberValue
}
