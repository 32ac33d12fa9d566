// Stand-in for the IDE platform's HintFormat: how a hint is drawn, its font size and margins.
package com.intellij.codeInsight.hints.declarative

data class HintFormat(val fontSize: HintFontSize, val horizontalMarginPadding: HintMarginPadding) {
  fun withFontSize(fontSize: HintFontSize): HintFormat = copy(fontSize = fontSize)

  fun withHorizontalMargin(horizontalMarginPadding: HintMarginPadding): HintFormat = copy(horizontalMarginPadding = horizontalMarginPadding)

  companion object {
    fun getDefault(): HintFormat = HintFormat(HintFontSize.AsInEditor, HintMarginPadding.OnlyPadding)
  }
}

enum class HintFontSize { AsInEditor, ABitSmallerThanInEditor }

enum class HintMarginPadding { OnlyPadding, MarginAndSmallerPadding }
