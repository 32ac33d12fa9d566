package com.intellij.lang.typescript.resolve

import com.intellij.lang.javascript.psi.JSType
import com.intellij.psi.PsiElement

/**
 * Types of elements as the TypeScript service computes them (project service).
 */
interface TypeScriptCompilerEvaluationFacade {
  /** Whether a service that evaluates types is enabled. */
  fun isAnyEnabled(): Boolean

  /** The type from the service; null where the service gives none and evaluation falls back to the IDE. */
  fun getTypeFromService(element: PsiElement): JSType?
}
