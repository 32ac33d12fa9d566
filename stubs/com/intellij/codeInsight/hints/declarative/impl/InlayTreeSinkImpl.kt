// Stand-in for the IDE platform's InlayTreeSinkImpl: gathers the hints a collector adds, as InlayData of one
// provider and source.
package com.intellij.codeInsight.hints.declarative.impl

import com.intellij.codeInsight.hints.declarative.HintFormat
import com.intellij.codeInsight.hints.declarative.InlayPayload
import com.intellij.codeInsight.hints.declarative.InlayPosition
import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.PresentationTreeBuilder

class InlayTreeSinkImpl(
  private val providerId: String,
  enabledOptions: Map<String, Boolean>,
  isInPreview: Boolean,
  providerIsDisabled: Boolean,
  providerClass: Class<*>,
  sourceId: String,
) : InlayTreeSink {
  private val inlays = ArrayList<InlayData>()

  override fun addPresentation(position: InlayPosition, payloads: List<InlayPayload>?, tooltip: String?, hintFormat: HintFormat,
                               builder: PresentationTreeBuilder.() -> Unit) {
    val presentation = StringBuilder()
    object : PresentationTreeBuilder {
      override fun text(text: String) {
        presentation.append(text)
      }
    }.builder()
    // Only the text is kept: payloads, tooltip and hint format are dropped, unlike the platform's
    // sink, which stores them.
    inlays.add(InlayData(position, presentation.toString(), providerId))
  }

  fun finish(): List<InlayData> = inlays
}
