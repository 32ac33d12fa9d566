/*
 * Declares the editor that each scope kind shows, and the view for running all tests, which has an
 * empty panel and keeps nothing. The suite and test views differ only in the popup title and the
 * label texts they pass to a shared base.
 */
package com.intellij.javascript.testing.runScope

import com.intellij.lang.javascript.JavaScriptBundle.message
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The fields of one scope kind: filled from a scope and written to a scope builder.
 */
abstract class JsTestRunScopeView {
  abstract val component: JComponent

  abstract fun resetFrom(scope: JsTestRunScope)

  abstract fun applyTo(builder: JsTestRunScope.Builder)
}

class JsAllTestsScopeView : JsTestRunScopeView() {
  override val component: JComponent = JPanel()

  override fun resetFrom(scope: JsTestRunScope) {}

  override fun applyTo(builder: JsTestRunScope.Builder) {}
}

class JsSuiteScopeView(project: Project) :
  JsSuiteOrTestScopeView(project, message("rc.testRunScope.suite.popupTitle"), message("rc.testRunScope.suite.label"))

class JsTestScopeView(project: Project) :
  JsSuiteOrTestScopeView(project, message("rc.testRunScope.test.popupTitle"), message("rc.testRunScope.test.label"))
