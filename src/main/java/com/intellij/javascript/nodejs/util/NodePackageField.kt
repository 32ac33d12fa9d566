/*
 * Builds an editable combo box for picking a Node.js package. Opening the popup reruns the
 * descriptor's search with the interpreter field's project and interpreter and the context
 * provider's folder, refills the list, and records each found package in a map keyed by its path
 * text. Reading the selection looks the typed text up in that map, else makes a new package from
 * it. Setting a package records it the same way, so a later read returns that same object.
 */
package com.intellij.javascript.nodejs.util

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/**
 * Picks a package: the list offers what the descriptor finds for the field's interpreter and context folder, and a
 * package folder can be typed in.
 */
class NodePackageField(
  private val interpreterField: NodeJsInterpreterField,
  private val descriptor: NodePackageDescriptor,
  private val contextProvider: (() -> VirtualFile?)?,
) : JPanel(BorderLayout()) {
  private val comboBox = JComboBox<String>().apply { isEditable = true }
  /**
   * Entries are only added, never removed, so a package listed once still resolves after the list
   * is refilled.
   */
  private val known = LinkedHashMap<String, NodePackage>()

  init {
    comboBox.addPopupMenuListener(object : PopupMenuListener {
      override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
        // Saves the typed text because removing all items can change the editor's content, and
        // puts it back after the refill.
        val text = comboBox.editor.item
        comboBox.removeAllItems()
        // Passes false, so packages inside the project count even when no package.json there names
        // them.
        descriptor.listAvailable(interpreterField.project, interpreterField.interpreter, contextProvider?.invoke(), false)
          .forEach { known[it.toString()] = it; comboBox.addItem(it.toString()) }
        comboBox.editor.item = text
      }

      override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {}

      override fun popupMenuCanceled(e: PopupMenuEvent) {}
    })
    add(comboBox)
  }

  /** The package shown: one set or listed before, else the typed folder. */
  var selected: NodePackage
    get() = (comboBox.editor.item as String? ?: "").trim().let { known[it] ?: NodePackage(it) }
    set(value) {
      known[value.toString()] = value
      comboBox.selectedItem = value.toString()
    }

  val selectedRef: NodePackageRef get() = NodePackageRef.create(selected)

  fun addSelectionListener(listener: SelectionListener) {
    // Runs on every action of the combo box and reads the selection at that moment.
    comboBox.addActionListener { listener.selectionChanged(selected) }
  }

  fun interface SelectionListener {
    fun selectionChanged(pkg: NodePackage)
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    comboBox.isEnabled = enabled
  }
}
