// Host commands of the forms: they open a form as the IDE does, fill it as a user would and print what it gives back.
package host

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.javascript.jest.JestRunConfiguration
import com.intellij.javascript.jest.JestRunSettings
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.javascript.testing.runScope.JsTestRunScope
import com.intellij.javascript.testing.runScope.JsTestRunScopeComponent
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.editor.JSEditorOptions
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JRadioButton
import javax.swing.text.JTextComponent

/** The "--png <file>" option of a form command, and the other arguments. */
internal fun pngOption(args: List<String>): Pair<String?, List<String>> {
  val i = args.indexOf("--png")
  return if (i < 0) null to args else args[i + 1] to args.filterIndexed { j, _ -> j != i && j != i + 1 }
}

/** Shows [component] in a window and saves a picture of the window to [png]. */
internal fun showAndShoot(title: String, component: JComponent, png: String?) {
  png ?: return
  val frame = JFrame(title)
  EventQueue.invokeAndWait {
    frame.contentPane.add(component)
    frame.pack()
    frame.setSize(maxOf(frame.width, 640), frame.height)
    frame.isVisible = true
  }
  Thread.sleep(700)
  EventQueue.invokeAndWait {
    val content = frame.contentPane
    val image = BufferedImage(content.width, content.height, BufferedImage.TYPE_INT_RGB)
    content.paint(image.graphics)
    ImageIO.write(image, "png", File(png))
    frame.dispose()
  }
  println("screenshot: $png")
}

internal fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

internal inline fun <reified T : Component> Component.descendants(): List<T> = all().filterIsInstance<T>()

/** The component a form's label (without its mnemonic marker) stands for. */
internal fun Component.labeled(label: String): Component =
  descendants<JLabel>().first { it.text == label.replace("&", "") && it.isShowingIn(this) }.labelFor

private fun Component.isShowingIn(root: Component): Boolean = generateSequence(this) { it.parent }.takeWhile { it != root }.all { it.isVisible }

/** U3: smart-keys [--png f] [n=on|off ...]: the JavaScript smart-keys page, option n toggled and applied. */
internal fun smartKeys(project: Project, arguments: List<String>) {
  val (png, args) = pngOption(arguments)
  val page = (ApplicationManager.getApplication() as ApplicationImpl).getExtensions("com.intellij.editorSmartKeysConfigurable").single() as SearchableConfigurable
  val component = page.createComponent()
  page.reset()
  val boxes = component.descendants<JCheckBox>()
  println("${page.id}: ${page.displayName}")
  for (arg in args) boxes[arg.substringBefore('=').toInt() - 1].isSelected = arg.substringAfter('=') == "on"
  boxes.forEachIndexed { i, box -> println("${i + 1} [${if (box.isSelected) "x" else " "}] ${box.text}") }
  showAndShoot(page.displayName, component, png)
  println("modified: ${page.isModified}")
  page.apply()
  val options = JSEditorOptions.getInstance()
  println(JSEditorOptions::class.java.fields.joinToString(" ") { "${it.name}=${it.get(options)}" })
}

/** The texts a form shows: the chosen radio button and each labeled field. */
internal fun shown(component: Component): String =
  (component.descendants<JRadioButton>().filter { it.isSelected }.map { "(o) ${it.text}" } + component.descendants<JLabel>().map {
    val field = it.labelFor
    "${it.text} " + when (field) {
      is JTextComponent -> field.text
      is TextFieldWithBrowseButton -> field.text
      else -> field?.descendants<JTextComponent>()?.joinToString("|") { f -> f.text.replace("\n", ",") } ?: ""
    }
  }).joinToString("; ")

/** Types [text] into the field a label stands for, as a user would. */
internal fun Component.type(label: String, text: String) {
  labeled(label).descendants<JTextComponent>().first().text = text
}

/** U2: test-scope [--png f] [--no-dir] <kind> [path] [names]: the scope picker reset from a stored scope and applied; then the kind chosen and its fields typed. */
internal fun testScope(project: Project, arguments: List<String>) {
  val (png, args0) = pngOption(arguments)
  val args = args0 - "--no-dir"
  val kind = JsTestRunScopeKind.valueOf(args[0])
  val path = args.getOrElse(1) { "" }
  val names = args.drop(2)
  val stored = JsTestRunScope.Builder().apply {
    this.kind = kind
    if (kind == JsTestRunScopeKind.DIRECTORY) testDirectoryPath = path else testFilePath = path
    testNames = names
  }.build()
  val picker = JsTestRunScopeComponent(project, 150, "--no-dir" !in args0)
  picker.resetEditorFrom(stored)
  println("stored:  $stored")
  println("shown:   ${shown(picker.component)}")
  println("applied: ${picker.getScope()}")
  showAndShoot("Test scope", picker.component, png)
  val chosen = JsTestRunScopeComponent(project, 150, true)
  chosen.resetEditorFrom(JsTestRunScope.Builder().build())
  chosen.component.descendants<JRadioButton>().first { it.text == kind.displayName.replace("&", "") }.doClick()
  if (kind == JsTestRunScopeKind.DIRECTORY) chosen.component.type(JavaScriptBundle.message("rc.testRunScope.testDirectory.label"), path)
  if (kind >= JsTestRunScopeKind.TEST_FILE) chosen.component.type(JavaScriptBundle.message("rc.testRunScope.testFile.label"), path)
  if (kind >= JsTestRunScopeKind.SUITE) chosen.component.type(JavaScriptBundle.message("rc.testRunScope.${kind.name.lowercase()}.label"), names.joinToString("\n"))
  println("typed:   ${chosen.getScope()}")
}

private fun JestRunSettings.describe(pkg: NodePackage?) = listOf("config file" to configFilePath, "node" to interpreterRef.resolve(null),
  "node options" to nodeOptions, "jest package" to pkg, "working dir" to workingDir, "jest options" to jestOptions,
  "env" to envData.envs, "scope" to scope).joinToString("\n") { "  ${it.first}: ${it.second}" }

/** U1: jest-editor [--png f] [<label>=<text> | radio=<kind> ...]: a Jest run configuration's editor reset from its settings, fields typed, applied. */
internal fun jestEditor(project: Project, arguments: List<String>) {
  val (png, args) = pngOption(arguments)
  val base = project.basePath!!
  val configuration = JestRunConfiguration(project)
  configuration.setRunSettings(JestRunSettings.Builder().apply {
    configFilePath = "$base/jest.config.js"
    interpreterRef = configuration.runSettings.interpreterRef
    nodeOptions = "--max-old-space-size=512"
    workingDir = base
    jestOptions = "--ci"
    envData = EnvironmentVariablesData.create(mapOf("CI" to "1"), true)
    scope = JsTestRunScope.Builder().apply { kind = JsTestRunScopeKind.TEST_FILE; testFilePath = "$base/a.test.js" }.build()
  }.build())
  println("stored:\n" + configuration.runSettings.describe(configuration.jestPackage))
  val editor = configuration.configurationEditor
  val form = editor.component
  editor.resetFrom(configuration)
  println("shown: ${shown(form)}")
  for (arg in args) {
    val (label, text) = arg.split("=", limit = 2)
    if (label == "radio") form.descendants<JRadioButton>().first { it.text == text }.doClick() else form.type(label, text)
  }
  showAndShoot("Jest run configuration", form, png)
  editor.applyTo(configuration)
  println("applied:\n" + configuration.runSettings.describe(configuration.runSettings.jestPackage))
}
