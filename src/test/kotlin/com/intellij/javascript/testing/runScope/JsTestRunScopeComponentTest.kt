/*
 * Checks the test-scope picker. A scope reset into the picker comes back unchanged from getScope,
 * and choosing a kind and typing into its fields builds the matching scope. The third constructor
 * argument decides whether a directory kind is offered.
 */
package com.intellij.javascript.testing.runScope

import com.intellij.lang.javascript.JSTestProject
import host.descendants
import host.type
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JRadioButton

class JsTestRunScopeComponentTest {
  private val project = JSTestProject().project

  /**
   * Unset fields default to empty, so expected scopes compare equal to the ones the picker builds.
   */
  private fun scope(kind: JsTestRunScopeKind, dir: String = "", file: String = "", names: List<String> = emptyList()) =
    JsTestRunScope.Builder().also { it.kind = kind; it.testDirectoryPath = dir; it.testFilePath = file; it.testNames = names }.build()

  @Test
  fun `a scope of each kind is shown and given back, and a chosen kind gives the typed fields`() {
    // One picker is reset from each scope in turn, so state from a previous kind must not leak
    // into the next.
    val picker = JsTestRunScopeComponent(project, 100, true)
    for (stored in listOf(scope(JsTestRunScopeKind.ALL), scope(JsTestRunScopeKind.DIRECTORY, dir = "/p/tests"),
                          scope(JsTestRunScopeKind.TEST_FILE, file = "/p/a.test.js"),
                          scope(JsTestRunScopeKind.SUITE, file = "/p/a.test.js", names = listOf("outer")),
                          scope(JsTestRunScopeKind.TEST, file = "/p/a.test.js", names = listOf("outer", "inner")))) {
      picker.resetEditorFrom(stored)
      assertEquals(stored, picker.getScope())
    }
    val chosen = JsTestRunScopeComponent(project, 100, true)
    chosen.resetEditorFrom(scope(JsTestRunScopeKind.ALL))
    chosen.component.descendants<JRadioButton>().single { it.text == "Test" }.doClick()
    chosen.component.type("Test file:", "/p/b.test.js")
    // The lines of the typed name become nested test names, in order.
    chosen.component.type("Test name:", "outer\ninner")
    assertEquals(scope(JsTestRunScopeKind.TEST, file = "/p/b.test.js", names = listOf("outer", "inner")), chosen.getScope())
  }

  @Test
  fun `a directory scope in a picker without directories falls back to all tests`() {
    val picker = JsTestRunScopeComponent(project, 100, false)
    picker.resetEditorFrom(scope(JsTestRunScopeKind.DIRECTORY, dir = "/p/tests"))
    assertEquals(scope(JsTestRunScopeKind.ALL), picker.getScope())
    // Without the directory choice, four kinds remain as radio buttons.
    assertEquals(4, picker.component.descendants<JRadioButton>().size)
  }
}
