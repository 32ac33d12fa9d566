// Host command of the npm project generator: plays the New Project wizard with the smallest generator a framework
// plug-in would write.
package host

import com.intellij.execution.filters.Filter
import com.intellij.execution.process.ProcessHandler
import com.intellij.ide.util.projectWizard.ModuleNameLocationSettings
import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.javascript.nodejs.util.NodePackageField
import com.intellij.lang.javascript.boilerplate.NpmPackageProjectGenerator
import com.intellij.lang.javascript.boilerplate.NpxPackageDescriptor.NpxCommand
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService
import com.intellij.lang.javascript.linter.JSLinterGuesserService
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.FormBuilder
import java.awt.EventQueue
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.text.JTextComponent

/** A framework's generator: its generator package, the npx command that fetches it, and the arguments it takes. */
class HostProjectGenerator(private val pkg: String, private val npxCommand: String?, private val args: List<String>) : NpmPackageProjectGenerator() {
  val processHandler = CompletableFuture<ProcessHandler>()

  /**
   * No console filters are returned, so this generator turns none of the generator process's
   * output into links.
   */
  override fun filters(project: Project, baseDir: VirtualFile): Array<Filter> = emptyArray()

  /**
   * Only prints the path of the content entry; the module and the entry are not changed.
   */
  override fun customizeModule(baseDir: VirtualFile, entry: ContentEntry?) = println("module content entry: ${entry?.file?.path}")

  override fun packageName(): String = pkg

  override fun presentablePackageName(): String = pkg

  /**
   * An npx command is offered only when one was given. Without one, the list is empty.
   */
  override fun getNpxCommands(): List<NpxCommand> = listOfNotNull(npxCommand?.let { NpxCommand(pkg, it) })

  override fun generatorArgs(project: Project, baseDir: VirtualFile): Array<String> = args.toTypedArray()

  override fun getName(): String = "Generated app"

  override fun onProcessHandlerCreated(processHandler: ProcessHandler) {
    // npmGenerate waits up to 10 seconds on this future. If the handler never arrives, it returns
    // without listing the generated files.
    this.processHandler.complete(processHandler)
  }

  override fun onGettingSmartAfterProjectGeneration(project: Project, baseDir: VirtualFile) {
    super.onGettingSmartAfterProjectGeneration(project, baseDir)
    println("project is smart after generation")
  }
}

/** U4: npm-generate [--png f] <generator package folder | npx:<package>:<command> | ""> [args]: the wizard's page, checked, then generating. */
internal fun npmGenerate(project: Project, arguments: List<String>) {
  val (png, args) = pngOption(arguments)
  val spec = args.getOrElse(0) { "" }
  val npx = spec.startsWith("npx:")
  val generator = if (npx) HostProjectGenerator(spec.split(":")[1], spec.split(":")[2], args.drop(1))
                  else HostProjectGenerator(if (spec.isEmpty()) "create-app" else NodePackage(spec).name, null, args.drop(1))
  val peer = generator.createPeer()
  val page = FormBuilder()
  val step = object : SettingsStep {
    override fun addSettingsField(label: String, field: JComponent) {
      page.addLabeledComponent(label, field)
    }

    override fun getModuleNameLocationSettings() = ModuleNameLocationSettings { project.basePath }
  }
  page.addLabeledComponent("Location:", TextFieldWithBrowseButton().apply { text = project.basePath })
  peer.getComponent(TextFieldWithBrowseButton(), {})
  peer.buildUI(step)
  val packageField = page.panel.descendants<NodePackageField>().single()
  while (!packageField.isEnabled) Thread.sleep(50)
  EventQueue.invokeAndWait { if (!npx) packageField.descendants<JTextComponent>().single().text = spec }
  println("page: ${shown(page.panel)}")
  showAndShoot("New Project", page.panel, png)
  peer.validate()?.let {
    println("invalid: ${it.message}")
    return
  }
  val settings = peer.settings
  val baseDir = LocalFileSystem.getInstance().findFileByPath(project.basePath!!) ?: File(project.basePath!!).let {
    // the folder the wizard made is gone before the generator runs
    it.mkdirs()
    LocalFileSystem.getInstance().findFileByPath(it.path)!!.also { _ -> it.delete() }
  }
  val module = object : Module {
    override fun getProject(): Project = project
  }
  generator.generateProject(project, baseDir, settings, module)
  val handler = runCatching { generator.processHandler.get(10, TimeUnit.SECONDS) }.getOrNull() ?: return
  handler.waitFor()
  while (NpmPackageProjectGenerator.isGenerating(project)) Thread.sleep(50)
  Thread.sleep(1000)
  EventQueue.invokeAndWait {}
  println("files: " + File(project.basePath!!).walkTopDown().onEnter { it.name != "node_modules" }.filter { it.isFile }
    .map { it.relativeTo(File(project.basePath!!)).path }.sorted().toList())
  val scripts = NpmScriptsService.getInstance(project)
  println("npm build files: ${scripts.fileManager.buildfiles.map { it.name }}, tool window available: ${scripts.toolWindowManager.isAvailable}")
  println("linters: ${project.getService(JSLinterGuesserService::class.java).guessedLinters}")
}
