package com.intellij.lang.javascript.linter

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Keeps tools of a project's packages, such as linters and language services, from running where they must not, for
 * example in a project that is not trusted.
 */
fun interface JSLinterExecutionSuppressor {
  fun suppressExecution(packagePath: String): Boolean

  companion object {
    private val EP_NAME = ExtensionPointName.create<JSLinterExecutionSuppressor>("JavaScript.linterExecutionSuppressor")

    @JvmStatic
    fun executionIsSuppressed(packagePath: String): Boolean = EP_NAME.extensionList.any { it.suppressExecution(packagePath) }
  }
}
