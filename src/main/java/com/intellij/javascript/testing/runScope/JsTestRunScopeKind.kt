/*
 * Lists the scope kinds a JS test run can take. Each kind has a bundle key for its label and a
 * factory that makes its view for a project. The ALL view ignores the project.
 */
package com.intellij.javascript.testing.runScope

import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.project.Project

enum class JsTestRunScopeKind(private val key: String, private val viewFactory: (Project) -> JsTestRunScopeView) {
  ALL("rc.testRunScope.all", { JsAllTestsScopeView() }),
  DIRECTORY("rc.testRunScope.directory", ::JsDirectoryScopeView),
  TEST_FILE("rc.testRunScope.file", ::JsTestFileScopeView),
  SUITE("rc.testRunScope.suite", ::JsSuiteScopeView),
  TEST("rc.testRunScope.test", ::JsTestScopeView);

  /** The radio button text, with its mnemonic marked by '&'. */
  val displayName: String get() = JavaScriptBundle.message(key)

  /**
   * Makes a new view on each call.
   */
  fun createView(project: Project): JsTestRunScopeView = viewFactory(project)
}
