// Stand-in for the IDE platform's InlayTreeSink: where collectors put hints, each at a position with its text,
// format and the data of its click actions.
package com.intellij.codeInsight.hints.declarative

import com.intellij.psi.SmartPsiElementPointer

interface InlayTreeSink {
  fun addPresentation(position: InlayPosition, payloads: List<InlayPayload>? = null, tooltip: String? = null,
                      hintFormat: HintFormat, builder: PresentationTreeBuilder.() -> Unit)
}

/** Builds the text of a hint. */
interface PresentationTreeBuilder {
  fun text(text: String)
}

sealed interface InlayPosition

/** In the line, at an offset, bound to the text before it (true) or after it. */
data class InlineInlayPosition(val offset: Int, val relatedToPrevious: Boolean) : InlayPosition

/** At the end of a line. */
data class EndOfLinePosition(val line: Int) : InlayPosition

class InlayPayload(val payloadName: String, val payload: InlayActionPayload)

sealed interface InlayActionPayload

class PsiPointerInlayActionPayload(val pointer: SmartPsiElementPointer<*>) : InlayActionPayload

class StringInlayActionPayload(val text: String) : InlayActionPayload
