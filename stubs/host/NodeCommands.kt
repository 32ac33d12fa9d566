// Host commands of the Node.js project support: monorepo packages (N5), headless npm install (N6) and the
// package.json folders of the workspace model (N7).
package host

import com.intellij.ide.CommandLineInspectionProgressReporter
import com.intellij.ide.CommandLineInspectionProjectConfigurator
import com.intellij.javascript.nodejs.monorepo.JSMonorepoManager
import com.intellij.javascript.nodejs.packageJson.workspaceModel.PackageJsonEntity
import com.intellij.javascript.nodejs.packageJson.workspaceModel.PackageJsonEntityManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor
import java.nio.file.Files
import java.nio.file.Path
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
    override fun getVirtualFilesFilter() = Predicate<VirtualFile> { file -> skipped.none { file.path.startsWith("$it/") } }
  }
  for (configurator in CommandLineInspectionProjectConfigurator.EP_NAME.extensionList) {
    println("${configurator.name}: ${configurator.description}")
    configurator.configureEnvironment(context)
    configurator.configureProject(project, context)
  }
}

/** N7: package-json-entities [add|delete <folder>]...: the package.json entities of the workspace model and the
 * roots their contributors exclude; then, after adding or deleting package.json files and a refresh, again. */
fun printPackageJsonEntities(project: Project, args: List<String>) {
  val manager = project.service<PackageJsonEntityManager>()
  manager.awaitWorkspaceModelUpdated()
  printEntities(project)
  if (args.isEmpty()) return
  for ((action, folder) in args.chunked(2)) {
    val file = Path.of(project.basePath!!, folder, "package.json")
    if (action == "add") Files.writeString(Files.createDirectories(file.parent).resolve(file.fileName), """{"name": "${file.parent.fileName}"}""")
    else Files.delete(file)
    println("$action $folder/package.json")
  }
  project.guessProjectDir()!!.refresh(false, true)
  manager.awaitWorkspaceModelUpdated()
  printEntities(project)
}

private fun printEntities(project: Project) {
  val snapshot = project.workspaceModel.currentSnapshot
  val entities = snapshot.entities(PackageJsonEntity::class.java).sortedBy { it.packageJsonParentDirUrl.url }.toList()
  println("${entities.size} package.json entities:")
  val base = project.guessProjectDir()!!.path
  for (entity in entities) {
    val dir = entity.packageJsonParentDirUrl.presentableUrl
    val excluded = ArrayList<String>()
    for (contributor in WorkspaceFileIndexContributor.EP_NAME.extensionList.filter { it.entityClass.isInstance(entity) }) {
      @Suppress("UNCHECKED_CAST")
      (contributor as WorkspaceFileIndexContributor<WorkspaceEntity>).registerFileSets(entity, { url, _ -> excluded += url.presentableUrl.removePrefix("$dir/") }, snapshot)
    }
    println("  ${Path.of(base).relativize(Path.of(dir)).toString().ifEmpty { "." }}  excluded: ${excluded.joinToString()}")
  }
}
