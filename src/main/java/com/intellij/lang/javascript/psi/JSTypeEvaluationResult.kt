package com.intellij.lang.javascript.psi

import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationProcessor
import com.intellij.lang.javascript.psi.resolve.complexity.JSEvaluationResultElement

/** The types an element evaluates to, each with the context it was evaluated in. */
class JSTypeEvaluationResult {
  private val results = ArrayList<JSEvaluationResultElement>()

  fun addResultElement(element: JSEvaluationResultElement) {
    results += element
  }

  /**
   * The list itself, not a copy: elements added later show up in it.
   */
  fun getResults(): List<JSEvaluationResultElement> = results

  /**
   * Results reach the processor in the order they were added.
   */
  fun applyToProcessor(processor: JSTypeEvaluationProcessor) = results.forEach(processor::process)
}
