/*
 * A combo-box editor for the Jest config path whose empty-field hint follows a separate
 * working-directory field. A document listener on that field reruns update on every insert,
 * removal or attribute change. update also runs once at construction, so the hint is right before
 * any typing.
 */
package com.intellij.javascript.jest

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextField
import com.intellij.webcore.ui.PathShortener
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.plaf.basic.BasicComboBoxEditor

/**
 * The config-file editor: while it is empty it shows the config file Jest takes by default for the working directory.
 */
class WorkingDirComboBoxEditor(workingDir: JTextField, project: Project) : BasicComboBoxEditor() {
  init {
    // The cast holds because BasicComboBoxEditor's constructor takes its editor from
    // createEditorComponent, which returns a JBTextField.
    val field = editor as JBTextField
    fun update() {
      // When no config is inferred, the hint is cleared to an empty string.
      field.emptyText.text = JestRunConfigurationEditor.inferJestConfigByWorkingDir(project, PathShortener.getAbsolutePath(workingDir))?.path ?: ""
    }
    workingDir.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = update()
      override fun removeUpdate(e: DocumentEvent) = update()
      override fun changedUpdate(e: DocumentEvent) = update()
    })
    update()
  }

  override fun createEditorComponent(): JTextField = JBTextField().apply { border = null }
}
