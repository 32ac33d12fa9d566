/*
 * Base view for scopes that name one test file plus a full test name. It stacks a file field and a
 * `TestFullNameView` on one form. Subclasses supply the popup title and label for the name part.
 * `resetFrom` and `applyTo` move both values between the widgets and the scope or builder, each in
 * a single call.
 */
package com.intellij.javascript.testing.runScope

import com.intellij.javascript.testFramework.util.TestFullNameView
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.ui.FormBuilder
import com.intellij.webcore.ui.PathShortener

import javax.swing.JComponent
import javax.swing.JPanel

abstract class JsSuiteOrTestScopeView(
  project: Project, fullTestNamePopupTitle: @NlsContexts.PopupTitle String, fullTestNameLabel: @NlsContexts.Label String,
) : JsTestRunScopeView() {
  /**
   * Built by `JsTestFileScopeView`'s factory, so this field gets the same single-file chooser,
   * path shortening and macro support as the file-only scope.
   */
  private val testFileTextFieldWithBrowseButton: TextFieldWithBrowseButton =
    JsTestFileScopeView.createTestFileTextField(project)

  private val testNameView: TestFullNameView = TestFullNameView(fullTestNamePopupTitle)

  private val panel: JPanel = FormBuilder()
    .setAlignLabelOnRight(false)
    .addLabeledComponent(
      JavaScriptBundle.message("rc.testRunScope.testFile.label"), testFileTextFieldWithBrowseButton
    )
    .addLabeledComponent(fullTestNameLabel, testNameView.component)
    .panel

  override val component: JComponent
    get() = panel

  override fun resetFrom(scope: JsTestRunScope) {
    testFileTextFieldWithBrowseButton.text = FileUtil.toSystemDependentName(scope.testFilePath)
    // The test names round-trip through `TestFullNameView`: `setNames` fills it here, and
    // `getNames` in `applyTo` hands the edited list to the builder.
    testNameView.setNames(scope.testNames)
  }

  override fun applyTo(builder: JsTestRunScope.Builder) {
    builder.testFilePath = PathShortener.getAbsolutePath(testFileTextFieldWithBrowseButton.textField)
    builder.testNames = testNameView.getNames()
  }
}
