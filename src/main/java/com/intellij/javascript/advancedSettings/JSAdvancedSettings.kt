package com.intellij.javascript.advancedSettings

import com.intellij.openapi.options.advanced.AdvancedSettings

/** How much semantic highlighting resolves to choose a colour. */
enum class JSSemanticHighlightingAccuracy(val level: Int) { Basic(0), Normal(1), High(2) }

/**
 * Reads the chosen accuracy from the advanced settings on every call, so a change applies at once.
 */
fun getHighlightingAccuracy(): JSSemanticHighlightingAccuracy =
  AdvancedSettings.getEnum("js.semantic.highlighting.accuracy", JSSemanticHighlightingAccuracy::class.java)
