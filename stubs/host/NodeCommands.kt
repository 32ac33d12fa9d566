// Host commands of the Node.js project support: monorepo packages (N5), headless npm install (N6) and the
// package.json folders of the workspace model (N7).
package host

import com.intellij.ide.CommandLineInspectionProgressReporter
import com.intellij.ide.CommandLineInspectionProjectConfigurator
import com.intellij.javascript.nodejs.monorepo.JSMonorepoManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.util.function.Predicate

private fun Project.relative(file: VirtualFile): String = VfsUtilCore.findRelativePath(guessProjectDir()!!, file, '/') ?: file.path

/** N5: monorepo-root <file>...: the package folder of each file in a workspaces monorepo. */
fun printMonorepoRoot(project: Project, args: List<String>) {
  for (path in args) {
    val root = JSMonorepoManager.getInstance(project).guessContextPackageRoot(projectFile(project, path))
    println("$path: ${root?.let { project.relative(it).ifEmpty { "." } } ?: "no package root"}")
  }
}

/** N5: monorepo-related <file>...: the package.json files of the other packages the file's package depends on. */
fun printMonorepoRelated(project: Project, args: List<String>) {
  for (path in args) {
    val related = JSMonorepoManager.getInstance(project).getRelatedProjects(psiFile(project, path))
    println("$path: ${related.map { project.relative(it) }.sorted().ifEmpty { listOf("no related packages") }.joinToString()}")
  }
}

/** N6: npm-install-headless [skipped-folder...]: the headless inspection run's set-up of the machine and the project. */
fun configureHeadless(project: Project, args: List<String>) {
  val skipped = args.map { projectFile(project, it).path }
  val context = object : CommandLineInspectionProjectConfigurator.ConfiguratorContext {
    override fun getProgressIndicator() = object : EmptyProgressIndicator() {
      override fun setFraction(fraction: Double) = println("progress: ${(fraction * 100).toInt()}%")
    }
    override fun getLogger() = CommandLineInspectionProgressReporter { level, message -> println("[$level] ${message.trimEnd()}") }
    override fun getVirtualFilesFilter() = Predicate<VirtualFile> { file -> skipped.any { file.path.startsWith("$it/") } }
  }
  for (configurator in CommandLineInspectionProjectConfigurator.EP_NAME.extensionList) {
    println("${configurator.name}: ${configurator.description}")
    configurator.configureEnvironment(context)
    configurator.configureProject(project, context)
  }
}
