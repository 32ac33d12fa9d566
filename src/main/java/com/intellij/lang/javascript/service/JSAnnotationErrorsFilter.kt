/*
 * Declares an async hook that may rewrite or drop the annotation errors for a path.
 */
package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.integration.JSAnnotationError

interface JSAnnotationErrorsFilter {
  suspend fun process(path: String, errors: List<JSAnnotationError>): List<JSAnnotationError>?
}
