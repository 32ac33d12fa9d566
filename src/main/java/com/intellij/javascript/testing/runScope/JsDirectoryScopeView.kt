/*
 * Edits the test directory of a run scope through one labeled text field with a folder browse
 * dialog. `resetFrom` shows the scope's directory path with platform separators, and `applyTo`
 * writes the field's value back into a scope builder. The companion factory builds and sets up the
 * text field before the form panel wraps it.
 */
package com.intellij.javascript.testing.runScope

import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.SwingHelper
import com.intellij.webcore.ui.PathShortener

import javax.swing.JComponent
import javax.swing.JPanel

class JsDirectoryScopeView(project: Project) : JsTestRunScopeView() {
  private val testDirectoryTextFieldWithBrowseButton: TextFieldWithBrowseButton =
    createTestDirectoryTextField(project)

  private val panel: JPanel = FormBuilder()
    .setAlignLabelOnRight(false)
    .addLabeledComponent(
      JavaScriptBundle.message("rc.testRunScope.testDirectory.label"),
      testDirectoryTextFieldWithBrowseButton
    )
    .panel

  override val component: JComponent
    get() = panel

  override fun resetFrom(scope: JsTestRunScope) {
    // The path is shown with the platform's separators; `applyTo` reads it back through
    // `PathShortener` rather than the raw text because shortening is turned on for this field.
    testDirectoryTextFieldWithBrowseButton.text = FileUtil.toSystemDependentName(scope.testDirectoryPath)
  }

  override fun applyTo(builder: JsTestRunScope.Builder) {
    builder.testDirectoryPath = PathShortener.getAbsolutePath(testDirectoryTextFieldWithBrowseButton.textField)
  }

  companion object {
    /**
     * The chooser accepts only a single folder, and the project is passed on to the completion and
     * browse-dialog setup.
     */
    fun createTestDirectoryTextField(project: Project): TextFieldWithBrowseButton =
      TextFieldWithBrowseButton().also {
        PathShortener.enablePathShortening(it.textField, null)

        @Suppress("DialogTitleCapitalization")
        val fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
          .withTitle(JavaScriptBundle.message("rc.testRunScope.testDirectory.browseTitle"))

        SwingHelper.installFileCompletionAndBrowseDialog(project, it, fileChooserDescriptor)
      }
  }
}
