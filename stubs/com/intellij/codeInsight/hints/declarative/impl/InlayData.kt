// Stand-in for the IDE platform's InlayData: one collected hint, ready to be put into an editor.
package com.intellij.codeInsight.hints.declarative.impl

import com.intellij.codeInsight.hints.declarative.HintFormat
import com.intellij.codeInsight.hints.declarative.InlayPayload
import com.intellij.codeInsight.hints.declarative.InlayPosition

class InlayData(val position: InlayPosition, val tooltip: String?, val hintFormat: HintFormat, val text: String,
                val providerId: String, val payloads: List<InlayPayload>?, val sourceId: String)
