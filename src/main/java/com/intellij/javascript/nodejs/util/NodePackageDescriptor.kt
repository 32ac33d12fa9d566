package com.intellij.javascript.nodejs.util

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * The packages of one of [names] that a package field offers: those in node_modules of the context folder and of
 * the folders above it, nearest first.
 */
open class NodePackageDescriptor(
  val names: List<String>,
  buildPropertiesIds: Map<String, String>,
  systemIndependentManifestOverride: String?,
) {
  constructor(name: String) : this(listOf(name), emptyMap(), null)

  /** With [directDependenciesInsideProject] a package in the project counts only if its folder's package.json names it. */
  open fun listAvailable(project: Project, interpreter: NodeJsInterpreter?, contextFileOrDirectory: VirtualFile?,
                         directDependenciesInsideProject: Boolean): MutableList<NodePackage> =
    listAvailable(project, interpreter, contextFileOrDirectory, directDependenciesInsideProject, false)

  /** With [includeGlobal] also the packages installed globally with the interpreter. */
  fun listAvailable(project: Project, interpreter: NodeJsInterpreter?, contextFileOrDirectory: VirtualFile?,
                    directDependenciesInsideProject: Boolean, includeGlobal: Boolean): MutableList<NodePackage> {
    // Keeps nearest-first order and drops a folder reached twice, such as a global folder the walk
    // also reaches.
    val result = LinkedHashSet<NodePackage>()
    // Without a context, the walk starts from the project's base folder. With neither, the walk is
    // empty.
    val start = contextFileOrDirectory ?: project.basePath?.let(LocalFileSystem.getInstance()::findFileByPath)
    // A file starts the walk at its own folder. The walk goes up to the file-system root, past the
    // project.
    for (dir in generateSequence(start?.takeIf { it.isDirectory } ?: start?.parent) { it.parent }) {
      // Folders outside the project are never filtered by directDependenciesInsideProject.
      val inProject = project.basePath?.let { FileUtil.isAncestor(it, dir.path, false) } == true
      val packageJson = dir.findChild("package.json")?.let(PackageJsonData::getOrCreate)
      for (name in names) {
        // A folder without a package.json counts as not naming the package, so its node_modules is
        // skipped.
        if (directDependenciesInsideProject && inProject && packageJson?.isDependencyOfAnyType(name) != true) continue
        File(dir.path, "node_modules/$name").takeIf(File::isDirectory)?.let { result.add(NodePackage(it.path)) }
      }
    }
    // Global packages come after all local ones.
    if (includeGlobal) names.mapNotNullTo(result) { name -> findGlobalPackage(interpreter, name)?.let { NodePackage(it.path) } }
    return result.toMutableList()
  }

  companion object {
    /** The folder of [name] installed with a local [interpreter]: beside the node executable (Windows) or in ../lib/node_modules. */
    @JvmStatic
    fun findGlobalPackage(interpreter: NodeJsInterpreter?, name: String): File? {
      // Only a local interpreter has a path on this machine. canonicalFile resolves a symlinked
      // node to its real folder.
      val bin = File((interpreter as? NodeJsLocalInterpreter ?: return null).interpreterSystemDependentPath).canonicalFile.parentFile
      // The node_modules beside node is tried first. For example, /usr/local/bin/node then gives
      // /usr/local/lib/node_modules/<name>.
      return listOf(File(bin, "node_modules/$name"), File(bin.parentFile, "lib/node_modules/$name")).firstOrNull(File::isDirectory)
    }
  }
}
