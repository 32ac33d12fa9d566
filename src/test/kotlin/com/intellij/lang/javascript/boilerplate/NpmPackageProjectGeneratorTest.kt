/*
 * Runs the npm project generator end to end. The test writes a generator package to a temporary
 * folder: its package.json maps a bin command to a script, and that script writes package.json in
 * the working directory. The wizard peer's package field is filled and validated for three cases,
 * and then generation runs the script in the project folder. The test waits for the process and
 * for the generating flag to clear. It then checks the written package.json and that the npm
 * scripts service lists that package.json as its one build file.
 */
package com.intellij.lang.javascript.boilerplate

import com.intellij.javascript.nodejs.util.NodePackageField
import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.vfs.LocalFileSystem
import host.HostProjectGenerator
import host.descendants
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.swing.text.JTextComponent

class NpmPackageProjectGeneratorTest {
  private val test = JSTestProject()

  @Test
  fun `the wizard checks the generator package and generating runs it in the project folder`(@TempDir generatorDir: Path) {
    Files.createDirectories(generatorDir.resolve("bin"))
    Files.writeString(generatorDir.resolve("package.json"), """{"name": "create-hello", "bin": {"create-hello": "bin/index.js"}}""")
    // The script takes the project name from process.argv[2], the first argument after node and
    // the script path. The expected name "hello-app" shows that the generator's argument list
    // reaches it.
    Files.writeString(generatorDir.resolve("bin/index.js"),
                      "require('fs').writeFileSync('package.json', JSON.stringify({name: process.argv[2], scripts: {start: 'node .'}}))")
    val generator = HostProjectGenerator("create-hello", null, listOf("hello-app"))
    val peer = generator.createPeer()
    // Building the peer's component creates the package field. It is found by searching the
    // component tree, and single() requires exactly one.
    val packageField = peer.getComponent(TextFieldWithBrowseButton()) {}.descendants<NodePackageField>().single()
    // The field turns enabled some time after creation, so the test polls every 20 ms before
    // typing into it.
    while (!packageField.isEnabled) Thread.sleep(20)
    fun choose(path: String): String? {
      // The text is set on the Swing event thread through invokeAndWait, and validation runs
      // afterwards on the test thread.
      EventQueue.invokeAndWait { packageField.descendants<JTextComponent>().single().text = path }
      return peer.validate()?.message
    }
    // Validation is checked in three cases: an empty path, a folder without the package, and the
    // real package folder, which gives no message (null).
    assertEquals("create-hello package is not specified", choose(""))
    assertEquals("No create-hello package in $generatorDir/missing", choose("$generatorDir/missing"))
    assertEquals(null, choose(generatorDir.toString()))

    val baseDir = LocalFileSystem.getInstance().findFileByNioFile(test.dir)!!
    // The Module stub implements only getProject, which is all that generateProject needs here.
    generator.generateProject(test.project, baseDir, peer.settings, object : Module {
      override fun getProject(): Project = test.project
    })
    // The handler is awaited for up to 10 seconds, which throws TimeoutException if it takes
    // longer, and then waitFor blocks until the script process exits.
    generator.processHandler.get(10, TimeUnit.SECONDS).waitFor()
    // The generating flag can stay set after the process exits, so it is polled separately.
    while (NpmPackageProjectGenerator.isGenerating(test.project)) Thread.sleep(20)
    assertEquals("""{"name":"hello-app","scripts":{"start":"node ."}}""", Files.readString(test.dir.resolve("package.json")))
    // The sleep and the empty invokeAndWait let work queued on the event thread run first, before
    // the build file list is read.
    Thread.sleep(500)
    EventQueue.invokeAndWait {}
    assertEquals(listOf("package.json"), NpmScriptsService.getInstance(test.project).fileManager.buildfiles.map { it.name })
    assertFalse(NpmPackageProjectGenerator.isGenerating(test.project))
  }
}
