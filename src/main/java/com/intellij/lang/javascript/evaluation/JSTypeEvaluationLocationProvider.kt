package com.intellij.lang.javascript.evaluation

import com.intellij.psi.PsiElement

/**
 * The element whose type is being evaluated on this thread, as the evaluation that asks sets it.
 */
object JSTypeEvaluationLocationProvider {
  /**
   * Kept per thread, so evaluations on different threads never see each other's location.
   */
  private val myLocation = ThreadLocal<PsiElement?>()

  @JvmStatic
  fun getTypeEvaluationLocation(): PsiElement? = myLocation.get()

  /** Runs the evaluation with location set, and restores the location around it. */
  @JvmStatic
  fun <T> withTypeEvaluationLocation(location: PsiElement, evaluation: () -> T): T {
    val previous = myLocation.get()
    myLocation.set(location)
    try {
      return evaluation()
    }
    finally {
      // Restoring the previous value, rather than clearing it, hands nested evaluations the outer
      // location back, even after an exception.
      myLocation.set(previous)
    }
  }
}
