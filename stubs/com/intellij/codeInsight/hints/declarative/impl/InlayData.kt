// Stand-in for the IDE platform's InlayData: one collected hint, ready to be put into an editor.
package com.intellij.codeInsight.hints.declarative.impl

import com.intellij.codeInsight.hints.declarative.InlayPosition

class InlayData(val position: InlayPosition, val text: String, val providerId: String)
