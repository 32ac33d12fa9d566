package com.intellij.javascript.nodejs.interpreter

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JComboBox
import javax.swing.JPanel

/**
 * Picks the Node.js interpreter: the project's, node on the PATH, or the path of a node executable typed in.
 */
open class NodeJsInterpreterField @JvmOverloads constructor(
  val project: Project,
  allowRemoteInterpreters: Boolean = false,
  useDownloadableInterpreters: Boolean = false,
) : JPanel(BorderLayout()) {
  private val comboBox = JComboBox<String>().apply { isEditable = true }
  private var ref: NodeJsInterpreterRef = NodeJsInterpreterRef.create(null)

  init {
    // Offers the project's interpreter and the node on the PATH, listed once when both have the
    // same path.
    listOfNotNull(NodeJsInterpreterManager.getInstance(project).interpreter, NodeJsLocalInterpreter.findOnPath())
      .map { it.toString() }.distinct().forEach(comboBox::addItem)
    // Starts empty: nothing is chosen until interpreterRef is set.
    comboBox.selectedItem = ""
    add(comboBox)
  }

  /**
   * Both typed text and a picked item are read from the editor; surrounding spaces are ignored.
   */
  private val text: String get() = (comboBox.editor.item as String?)?.trim() ?: ""

  /** The reference last set while its interpreter is shown, else one to the local node at the shown path. */
  var interpreterRef: NodeJsInterpreterRef
    get() = if (text == ref.resolve(project)?.toString().orEmpty()) ref else NodeJsInterpreterRef.create(text.ifEmpty { null }?.let(::NodeJsLocalInterpreter))
    set(value) {
      // Kept so the getter returns this same reference while the shown text still matches what it
      // resolves to.
      ref = value
      // A reference that resolves to nothing is shown as empty text.
      comboBox.selectedItem = value.resolve(project)?.toString().orEmpty()
    }

  val interpreter: NodeJsInterpreter? get() = interpreterRef.resolve(project)

  open fun isDefaultProjectInterpreterField(): Boolean = false

  fun addChangeListener(listener: NodeJsInterpreterChangeListener) {
    // Called on every combo box action, with the interpreter as the getter reads it at that
    // moment.
    comboBox.addActionListener { listener.interpreterChanged(interpreter) }
  }

  fun interface NodeJsInterpreterChangeListener {
    fun interpreterChanged(interpreter: NodeJsInterpreter?)
  }

  companion object {
    @JvmStatic
    fun getLabelTextForComponent(): String = JavaScriptBundle.message("rc.nodeInterpreter.label")
  }
}
