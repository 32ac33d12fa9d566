package com.intellij.javascript.nodejs.util

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.psi.util.JSProjectUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

/**
 * An installed Node.js package: its folder.
 */
open class NodePackage(path: String) {
  /**
   * Equality, hashing and file lookup use this slash form, so "a\b" and "a/b" name the same
   * package.
   */
  val systemIndependentPath: String = path.replace('\\', '/')
  val systemDependentPath: String = path.replace('/', File.separatorChar)

  /**
   * Read again on every access, so it follows edits on disk. It is null when the folder or its
   * package.json is not found.
   */
  private val packageJson: PackageJsonData?
    get() = LocalFileSystem.getInstance().findFileByPath(systemIndependentPath)?.let(PackageJsonUtil::findChildPackageJsonFile)
      ?.let(PackageJsonData::getOrCreate)

  /** The name in its package.json, else the folder's name. */
  val name: String get() = packageJson?.name ?: File(systemDependentPath).name

  val isValid: Boolean get() = systemIndependentPath.isNotBlank() && packageJson != null

  /** The file of the package's bin named [binName] (the only one for null), else [relativeBinFilePath] in the package. */
  fun findBinFile(binName: String?, relativeBinFilePath: String?): File? {
    val bin = packageJson?.bin ?: return null
    // With no binName, a bin map of several entries falls back to relativeBinFilePath. For
    // example, with bin {"a": ..., "b": ...} and binName null, relativeBinFilePath is used.
    val path = (if (binName != null) bin[binName] else bin.values.singleOrNull()) ?: relativeBinFilePath ?: return null
    // Null unless the path names an existing regular file.
    return File(systemDependentPath, path).takeIf { it.isFile }
  }

  /** Why the package can't be used, or null. */
  fun validateAndGetErrorMessage(packageName: String, project: Project?, interpreter: NodeJsInterpreter?): String? = when {
    // Blank is checked first, so an unset path reports "unspecified" rather than "not found".
    systemIndependentPath.isBlank() -> JavaScriptBundle.message("node.package.unspecified", packageName)
    !isValid -> JavaScriptBundle.message("node.package.not.found", packageName, systemDependentPath)
    else -> null
  }

  /**
   * Requires the same class, so a subclass with the same path is not equal.
   */
  override fun equals(other: Any?): Boolean = other is NodePackage && other.javaClass == javaClass && other.systemIndependentPath == systemIndependentPath

  override fun hashCode(): Int = systemIndependentPath.hashCode()

  override fun toString(): String = systemDependentPath

  companion object {
    /** The first of [names] installed in a node_modules folder of the project's folder or above it; else an empty package. */
    @JvmStatic
    fun findPreferredPackage(project: Project, names: List<String>, interpreter: NodeJsInterpreter?): NodePackage {
      // With no project folder, or when none of the names is found, the result has a blank path,
      // which isValid reports as invalid.
      val dir = project.guessProjectDir() ?: return NodePackage("")
      // The order of names wins over nearness: an earlier name found far up the tree beats a later
      // name found nearer.
      return names.firstNotNullOfOrNull { name ->
        JSProjectUtil.traverseUpAndFindFirst(dir) { File(it.path, "node_modules/$name").takeIf(File::isDirectory) }
      }?.let { NodePackage(it.path) } ?: NodePackage("")
    }
  }
}
