// The host program's commands for the tsconfig jobs: the config that governs a file, and the config utilities.
package host

import com.intellij.lang.javascript.config.graph.JSConfigGraphCache
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

private fun relative(project: Project, file: VirtualFile): String = Path.of(project.basePath!!).relativize(Path.of(file.path)).toString()

private fun configName(project: Project, config: TypeScriptConfig?): String = config?.let { relative(project, it.configFile) } ?: "none"

/** T1: tsconfig <file>...: the config that governs each file, and the files of that config's graph. */
fun printTsConfig(project: Project, args: List<String>) {
  val service = TypeScriptConfigService.Provider.get(project)
  for (path in args) {
    val config = service.getPreferableConfig(projectFile(project, path))
    println("$path: ${configName(project, config)}")
    if (config != null) JSConfigGraphCache.getService(project).getGraph(config).nodes.forEach { println("  ${relative(project, it)}") }
  }
}

/** T1: tsconfig-access <file> <other>...: whether code in the file can see each other file. */
fun printTsConfigAccess(project: Project, args: List<String>) {
  val service = TypeScriptConfigService.Provider.get(project)
  val scope = projectFile(project, args[0])
  for (path in args.drop(1)) println("$path: ${if (service.isAccessible(scope, projectFile(project, path))) "accessible" else "not accessible"}")
}

/** T2: tsconfig-util <config> [<file>...]: what the utilities tell of a config, and whether its globs match each file. */
fun printTsConfigUtil(project: Project, args: List<String>) {
  val config = TypeScriptConfigService.Provider.parseConfigFile(project, projectFile(project, args[0])) ?: throw IllegalArgumentException("No config in ${args[0]}")
  println("project file name: ${TypeScriptConfigUtil.getConfigProjectFileName(config)}")
  println("non-standard name: ${TypeScriptConfigUtil.getNonStandardProjectFileName(config) ?: "no"}")
  println("include: ${config.includePatterns}, inside the config folder: ${TypeScriptConfigUtil.areIncludePatternsInsideConfigDirectory(config)}")
  println("exclude: ${config.excludePatterns}, node_modules: ${TypeScriptConfigUtil.areExcludePatternsContainNodeModules(config)}")
  println("out dir: ${TypeScriptConfigUtil.getOutDirectory(config.configDirectory, config.outDirectory)}")
  println("lib: ${(config.rawCompilerOptions["lib"] as? List<*>)?.map { TypeScriptConfigUtil.toLibraryName(it.toString()) }}")
  val include = TypeScriptConfigUtil.getIncludeMatchers(config)
  val exclude = TypeScriptConfigUtil.getExcludeMatchers(config)
  for (path in args.drop(1)) {
    val file = Path.of(projectFile(project, path).path)
    println("$path: include ${include?.matches(file) == true}, exclude ${exclude?.matches(file) == true}")
  }
}

/** T2: tsconfig-add <config> <file>: adds the file to the config's "files", else "include", saves and prints the config. */
fun addToTsConfig(project: Project, args: List<String>) {
  val configFile = projectFile(project, args[0])
  val config = TypeScriptConfigService.Provider.parseConfigFile(project, configFile) ?: throw IllegalArgumentException("No config in ${args[0]}")
  val added = TypeScriptConfigUtil.addVirtualFileToConfigFiles(project, projectFile(project, args[1]), config)
  println(if (added) "added ${VfsUtilCore.findRelativePath(configFile, projectFile(project, args[1]), '/')}" else "not added: the config has neither \"files\" nor \"include\"")
  FileDocumentManager.getInstance().saveAllDocuments()
  print(String(configFile.contentsToByteArray()))
}
