/*
 * Lets the user pick a test run scope kind with a row of radio buttons and shows the editor for
 * the chosen kind below them. Each kind's editor is made only when first needed, then cached in
 * `scopeKindViewMap` and padded so its label column is at least `longestLabelWidth` wide.
 * `resetEditorFrom` loads a scope into every editor and selects its kind. `getScope` builds a
 * scope from the selected kind and its editor.
 */
package com.intellij.javascript.testing.runScope

import com.intellij.openapi.project.Project
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.util.EnumMap

import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JRadioButton

class JsTestRunScopeComponent(
  private val project: Project,
  private val longestLabelWidth: Int,
  private val withDirectory: Boolean,
) {
  val component: JComponent
  private val radioButtonMap = EnumMap<JsTestRunScopeKind, JRadioButton>(JsTestRunScopeKind::class.java)
  private val scopeKindViewMap = EnumMap<JsTestRunScopeKind, JsTestRunScopeView>(JsTestRunScopeKind::class.java)

  private val selectedScopeKindPanel = JPanel(BorderLayout())

  /**
   * `radioButtonMap` and `selectedScopeKindPanel` are declared above, so they are already set when
   * the button panel fills the map here. The lower panel stays empty until a kind is selected.
   */
  init {
    val scopeKindRadioButtonPanel = createScopeKindRadioButtonPanel()
    component = FormBuilder()
      .addComponent(scopeKindRadioButtonPanel)
      .addComponent(selectedScopeKindPanel)
      .panel
  }

  fun getScope(): JsTestRunScope {
    val builder = JsTestRunScope.Builder()
    val scopeKind = getScopeKind()
    // With no button selected, nothing is set on the builder, and `build()` runs on a fresh
    // builder.
    if (scopeKind != null) {
      builder.apply {
        kind = scopeKind
        getScopeKindView(scopeKind).applyTo(this)
      }
    }

    return builder.build()
  }

  fun resetEditorFrom(scope: JsTestRunScope) {
    // A DIRECTORY scope has no button when the component is built without the directory option
    setScopeKind(if (scope.kind in radioButtonMap) scope.kind else JsTestRunScopeKind.ALL)
    // Every kind's view is reset, not only the selected one, so switching kinds later shows values
    // from the same scope. Views not yet made are created here.
    JsTestRunScopeKind.entries.forEach { getScopeKindView(it).resetFrom(scope) }
  }

  private fun createScopeKindRadioButtonPanel(): JPanel {
    val testKindPanel = JPanel(FlowLayout(FlowLayout.CENTER, JBUIScale.scale(40), 0)).apply {
      border = JBUI.Borders.emptyLeft(10)
    }

    val buttonGroup = ButtonGroup()
    JsTestRunScopeKind.entries.forEach { scopeKind ->
      if (scopeKind != JsTestRunScopeKind.DIRECTORY || withDirectory) {
        val radioButton = JRadioButton(UIUtil.replaceMnemonicAmpersand(scopeKind.displayName)).also {
          it.addActionListener { setScopeKind(scopeKind) }
        }
        radioButtonMap[scopeKind] = radioButton
        testKindPanel.add(radioButton)
        buttonGroup.add(radioButton)
      }
    }

    return testKindPanel
  }

  private fun setScopeKind(scopeKind: JsTestRunScopeKind) {
    val selectedScopeKind = getScopeKind()
    // Setting `isSelected` in code does not fire the button's action listener, so this does not
    // call `setScopeKind` again. The `!!` requires a button for the kind, which `resetEditorFrom`
    // ensures by falling back to `ALL`.
    if (selectedScopeKind != scopeKind) {
      radioButtonMap[scopeKind]!!.isSelected = true
    }

    val jsTestRunScopeView = getScopeKindView(scopeKind)
    selectedScopeKindPanel.setCenterBorderLayoutComponent(jsTestRunScopeView.component)
  }

  /**
   * Returns null before any button is selected, which is the state right after construction.
   */
  private fun getScopeKind(): JsTestRunScopeKind? =
    radioButtonMap.entries.firstOrNull { it.value.isSelected }?.key

  private fun getScopeKindView(scopeKind: JsTestRunScopeKind): JsTestRunScopeView {
    var jsTestRunScopeView = scopeKindViewMap[scopeKind]
    if (jsTestRunScopeView == null) {
      jsTestRunScopeView = scopeKind.createView(project)
      scopeKindViewMap[scopeKind] = jsTestRunScopeView

      val jsTestRunScopeViewComponent = jsTestRunScopeView.component
      // FormBuilder.addLabeledComponent() use GridBagLayout and create panel for label with GridBagLayout as well,
      // so, we can add strut to the original panel and it will work
      if (jsTestRunScopeViewComponent.layout is GridBagLayout) {
        jsTestRunScopeViewComponent.add(
          Box.createHorizontalStrut(longestLabelWidth),
          GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, JBUI.insets(0, 0, 0, 10), 0, 0)
        )
      }
    }

    return jsTestRunScopeView
  }

  private fun JPanel.setCenterBorderLayoutComponent(child: Component) {
    // Only works on panels with a `BorderLayout`, as `selectedScopeKindPanel` is created with; any
    // other layout throws here.
    val borderLayout = layout as BorderLayout
    borderLayout.getLayoutComponent(BorderLayout.CENTER)?.let(::remove)
    add(child, BorderLayout.CENTER)

    // The hierarchy changes after the panel may already be shown, so layout and painting must be
    // redone by hand.
    revalidate()
    repaint()
  }
}
