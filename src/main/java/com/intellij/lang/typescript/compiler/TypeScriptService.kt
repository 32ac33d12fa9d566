package com.intellij.lang.typescript.compiler

import com.intellij.lang.javascript.service.JSLanguageService

/**
 * A TypeScript language service. Only what the types from the service need; the service part completes it.
 */
interface TypeScriptService : JSLanguageService {
  val typeEvaluationSupport: TypeScriptServiceEvaluationSupport
}
