// Stand-in for the IDE platform's InlayInfo: a parameter hint's text and offset, and whether it belongs to the
// text before it.
package com.intellij.codeInsight.hints

class InlayInfo(val text: String, val offset: Int, val relatesToPrecedingText: Boolean = false)
