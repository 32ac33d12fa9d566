/*
 * Provides one shared ActionScript dialect object, built from a display name and the ECMA 4 option
 * holder.
 */
package com.intellij.lang.javascript.flex

import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSLanguageDialect

/**
 * The ActionScript (ECMAScript 4) dialect.
 */
object FlexSupportLoader {
  @JvmField val ECMA_SCRIPT_L4: JSLanguageDialect = JSLanguageDialect("ECMA Script Level 4", DialectOptionHolder.ECMA_4)
}
