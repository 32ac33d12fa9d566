/*
 * Checks which Jest package a Jest run configuration resolves, and a round trip of its settings
 * through the settings editor. Settings are stored first, and the package is read once before a
 * file is added and once after. The editor is then reset from the configuration, edited through
 * its labeled fields and applied back. The resulting run settings are compared field by field.
 */
package com.intellij.javascript.jest

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.javascript.testing.runScope.JsTestRunScope
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind
import com.intellij.lang.javascript.JSTestProject
import com.intellij.ui.components.JBTextField
import host.descendants
import host.labeled
import host.type
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JRadioButton

class JestRunConfigurationEditorTest {
  private val test = JSTestProject()
  /**
   * The real path resolves symbolic links, so the expected strings built from it match the paths
   * the configuration reports.
   */
  private val base = test.dir.toRealPath().toString()

  /**
   * Creates the parent folders first, because Files.writeString fails when they do not exist.
   */
  private fun write(path: String, text: String) {
    Files.createDirectories(Path.of(base, path).parent)
    Files.writeString(Path.of(base, path), text)
  }

  @Test
  fun `the editor shows the settings and applying gives back what was typed`() {
    write("package.json", """{"devDependencies": {"jest": "29"}}""")
    write("node_modules/jest/package.json", """{"name": "jest"}""")
    write("node_modules/@angular/cli/package.json", """{"name": "@angular/cli"}""")
    write("jest.config.js", "module.exports = {}")
    val configuration = JestRunConfiguration(test.project)
    configuration.setRunSettings(JestRunSettings.Builder().apply {
      workingDir = base
      jestOptions = "--ci"
      envData = EnvironmentVariablesData.create(mapOf("CI" to "1"), true)
      scope = JsTestRunScope.Builder().apply { kind = JsTestRunScopeKind.TEST_FILE; testFilePath = "$base/a.test.js" }.build()
    }.build())
    // without @angular-builders/jest beside it the Angular CLI is no Jest package
    assertEquals("$base/node_modules/jest", configuration.jestPackage.systemIndependentPath)
    write("node_modules/@angular-builders/jest/package.json", "{}")
    // The stored settings name no package, so each read resolves it again and picks up the new
    // folder.
    assertEquals("$base/node_modules/@angular/cli", configuration.jestPackage.systemIndependentPath)

    val editor = configuration.configurationEditor
    val form = editor.component
    editor.resetFrom(configuration)
    val configField = form.labeled("Configuration file:").descendants<JBTextField>().single()
    // The field is blank, while its placeholder text shows the config file found in the working
    // directory.
    assertEquals("" to "$base/jest.config.js", configField.text to configField.emptyText.text)
    form.type("Jest options:", "--watch")
    form.type("Environment variables:", "CI=1;DEBUG=jest")
    form.descendants<JRadioButton>().single { it.text == "Test" }.doClick()
    // A newline splits the typed name into nested names, outer first.
    form.type("Test name:", "outer\ninner")
    editor.applyTo(configuration)
    val settings = configuration.runSettings
    assertEquals(listOf(base, "--watch", mapOf("CI" to "1", "DEBUG" to "jest"), "$base/node_modules/@angular/cli"),
                 listOf(settings.workingDir, settings.jestOptions, settings.envData.envs, settings.jestPackage?.systemIndependentPath))
    // Only the kind changes: the test file path kept from the reset scope carries into the applied
    // TEST scope.
    assertEquals(JsTestRunScope.Builder().apply { kind = JsTestRunScopeKind.TEST; testFilePath = "$base/a.test.js"; testNames = listOf("outer", "inner") }.build(),
                 settings.scope)
  }
}
