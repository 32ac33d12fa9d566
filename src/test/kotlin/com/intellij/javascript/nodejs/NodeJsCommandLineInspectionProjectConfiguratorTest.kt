/*
 * Runs the command-line inspection configurator named "nodejs" over a project and checks what it
 * installs and what it logs. The helper refreshes the project folder and builds a context. That
 * context's logger appends each message to a shared list, and its file filter rejects whatever the
 * caller's predicate matches. The helper then calls configureEnvironment before configureProject.
 * The first test checks files that a real npm install leaves on disk.
 */
package com.intellij.javascript.nodejs

import com.intellij.ide.CommandLineInspectionProgressReporter
import com.intellij.ide.CommandLineInspectionProjectConfigurator
import com.intellij.ide.CommandLineInspectionProjectConfigurator.ConfiguratorContext
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.lang.javascript.JSTestProject
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.function.Predicate

class NodeJsCommandLineInspectionProjectConfiguratorTest {
  private val p = JSTestProject()
  private val messages = ArrayList<String>()

  private fun configure(skip: (VirtualFile) -> Boolean = { false }) {
    // A synchronous, recursive refresh makes the package.json files just written visible before
    // the configurator scans.
    p.project.guessProjectDir()!!.refresh(false, true)
    val context = object : ConfiguratorContext {
      override fun getProgressIndicator() = EmptyProgressIndicator()
      override fun getLogger() = CommandLineInspectionProgressReporter { _, message -> messages.add(message) }
      override fun getVirtualFilesFilter() = Predicate<VirtualFile> { !skip(it) }
    }
    val configurator = CommandLineInspectionProjectConfigurator.EP_NAME.extensionList.single { it.name == "nodejs" }
    configurator.configureEnvironment(context)
    configurator.configureProject(p.project, context)
  }

  @Test
  fun `npm install in each package json folder`() {
    p.file("package.json", """{"name": "app", "dependencies": {"is-number": "7.0.0"}}""")
    p.file("tools/package.json", """{"name": "tools", "version": "1.0.0"}""")
    p.file("node_modules/old/package.json", """{"name": "old"}""")
    configure()
    // Three package.json files exist, but the one under node_modules is not counted, which gives
    // 2.
    assertEquals("Detected 2 package.json files under the project to install dependencies", messages.first())
    // The collected messages serve as the failure text, showing what the run logged.
    assertTrue(Files.isRegularFile(p.dir.resolve("node_modules/is-number/package.json")), messages.toString())
    assertTrue(Files.isRegularFile(p.dir.resolve("tools/package-lock.json")), messages.toString())
  }

  @Test
  fun `skipped files and a missing interpreter are reported`() {
    NodeJsInterpreterManager.getInstance(p.project).interpreterRef = NodeJsInterpreterRef.create(null)
    p.file("a/package.json", """{"name": "a"}""")
    p.file("b/package.json", """{"name": "b"}""")
    // b's file is detected but then filtered out, so the expected count stays 2.
    configure { it.path.contains("/b/") }
    assertEquals(
      listOf("Detected 2 package.json files under the project to install dependencies",
             "Error while running npm install: No Node.js interpreter: node is not found on the PATH",
             "File ${p.dir.resolve("b/package.json").toString().replace('\\', '/').let { "file://$it" }} is skipped"),
      messages)
  }
}
