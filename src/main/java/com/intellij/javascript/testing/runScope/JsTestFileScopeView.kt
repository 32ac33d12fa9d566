/*
 * Edits the test file of a run scope through one labeled text field with a single-file browse
 * dialog. `resetFrom` shows the scope's file path with platform separators, and `applyTo` puts it
 * back into a builder through `PathShortener`. The companion factory is also used by
 * `JsSuiteOrTestScopeView`, so both views get an identically configured file field.
 */
package com.intellij.javascript.testing.runScope

import com.intellij.execution.ui.CommonProgramParametersPanel
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.SwingHelper
import com.intellij.webcore.ui.PathShortener

import javax.swing.JComponent
import javax.swing.JPanel

class JsTestFileScopeView(project: Project) : JsTestRunScopeView() {
  private val testFileTextFieldWithBrowseButton: TextFieldWithBrowseButton =
    createTestFileTextField(project)

  private val panel: JPanel = FormBuilder()
    .setAlignLabelOnRight(false)
    .addLabeledComponent(
      JavaScriptBundle.message("rc.testRunScope.testFile.label"),
      testFileTextFieldWithBrowseButton
    )
    .panel

  override val component: JComponent
    get() = panel

  override fun resetFrom(scope: JsTestRunScope) {
    testFileTextFieldWithBrowseButton.text = FileUtil.toSystemDependentName(scope.testFilePath)
  }

  override fun applyTo(builder: JsTestRunScope.Builder) {
    builder.testFilePath = PathShortener.getAbsolutePath(testFileTextFieldWithBrowseButton.textField)
  }

  companion object {
    /**
     * Sets up path shortening, then completion with a single-file chooser, then macro support, in
     * that order on the same field.
     */
    fun createTestFileTextField(project: Project): TextFieldWithBrowseButton =
      TextFieldWithBrowseButton().also {
        PathShortener.enablePathShortening(it.textField, null)

        @Suppress("DialogTitleCapitalization")
        val fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor()
          .withTitle(JavaScriptBundle.message("rc.testRunScope.testFile.browseTitle"))

        SwingHelper.installFileCompletionAndBrowseDialog(project, it, fileChooserDescriptor)

        // Macro support needs an `ExtendableTextField`; if the inner field is of another type,
        // `return@also` skips only this step, and the field is still returned with shortening and
        // browsing set up.
        CommonProgramParametersPanel.addMacroSupport((it.textField as? ExtendableTextField) ?: return@also)
      }
  }
}
