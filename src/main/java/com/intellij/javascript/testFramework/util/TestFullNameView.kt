package com.intellij.javascript.testFramework.util

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea

/**
 * The full name of a suite or test: its names from the outermost suite inward, one per line.
 */
class TestFullNameView(popupTitle: String) {
  private val textArea = JTextArea(3, 30).apply { toolTipText = popupTitle }

  val component: JComponent = JScrollPane(textArea)

  /**
   * Blank lines and surrounding spaces are dropped; for example, " a \n\n b " gives [a, b].
   */
  fun getNames(): List<String> = textArea.text.lines().map { it.trim() }.filter { it.isNotEmpty() }

  fun setNames(names: List<String>) {
    textArea.text = names.joinToString("\n")
  }
}
