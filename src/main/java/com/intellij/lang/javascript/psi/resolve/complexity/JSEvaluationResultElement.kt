package com.intellij.lang.javascript.psi.resolve.complexity

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext

/** One type of an evaluation result, and the context it was evaluated in. */
class JSEvaluationResultElement(private val type: JSType?, val isFromPsiBasedType: Boolean, private val context: JSEvaluateContext) {
  fun getType(): JSType? = type

  /**
   * The context travels with the type, so a later unwrap evaluates in the same file and mode.
   */
  fun getEvaluateContext(): JSEvaluateContext = context
}
