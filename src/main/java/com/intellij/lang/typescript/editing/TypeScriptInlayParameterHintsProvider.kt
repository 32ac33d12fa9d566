package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.Option

/**
 * Parameter name hints at the arguments of calls.
 */
class TypeScriptInlayParameterHintsProvider {
  companion object {
    /** Names at every argument, not only at literals. */
    val NAMES_FOR_ALL_ARGS: Option = Option("SHOW_NAMES_FOR_ALL_ARGS", false)
  }
}
