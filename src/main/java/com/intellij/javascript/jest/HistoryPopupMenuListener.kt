package com.intellij.javascript.jest

import com.intellij.ui.TextFieldWithHistory
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/** When the history list opens, the typed text is the selected entry, so the list shows it chosen. */
class HistoryPopupMenuListener(private val field: TextFieldWithHistory) : PopupMenuListener {
  override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
    // Runs before the list appears, so the list opens with the text now in the field already
    // selected.
    field.selectedItem = field.text
  }

  override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {}

  override fun popupMenuCanceled(e: PopupMenuEvent) {}
}
