package com.intellij.lang.typescript.psi

import com.intellij.lang.javascript.JavaScriptBundle

/** Adding the imports a piece of code needs. */
object TypeScriptAutoImportUtil {
  /**
   * The dialog title comes from the JavaScript message bundle.
   */
  @JvmStatic
  fun getDialogTitle(): String = JavaScriptBundle.message("javascript.add.imports.title")
}
