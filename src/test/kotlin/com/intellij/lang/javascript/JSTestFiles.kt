/*
 * Test fixtures. JSTestProject writes a test's files under a temporary directory and returns them
 * as PSI files. tree and errors turn a parsed tree into strings that assertions can compare: tree
 * gives the nested node types, and errors gives each error element with its offset.
 */
package com.intellij.lang.javascript

import com.intellij.lang.ASTNode
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.tree.CompositeElement
import java.nio.file.Files
import java.nio.file.Path

/** A project over a new folder, whose files tests write and open as the IDE does. */
class JSTestProject(val dir: Path = Files.createTempDirectory("project")) {
  val project: Project = ProjectImpl(ApplicationImpl.start(true), dir)

  fun file(name: String, text: String): PsiFile {
    // Missing parent directories are created first, so nested names such as "src/App.jsx" or
    // "node_modules/kit/package.json" work. Files.writeString replaces the content of a file that
    // already exists.
    val path = Files.createDirectories(dir.resolve(name).parent).resolve(dir.resolve(name).fileName)
    Files.writeString(path, text)
    // Both lookups are forced with !!, so a path that the file system or the PSI manager cannot
    // find throws a NullPointerException.
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path)!!)!!
  }
}

/** The node types of a tree, leaves left out: FILE(VAR_STATEMENT(VARIABLE(...)) ...). */
fun tree(node: ASTNode): String {
  // Only CompositeElement children are kept, so leaf tokens never appear. A node with no composite
  // children prints as its bare name.
  val children = node.getChildren(null).filter { it is CompositeElement }
  val name = (node.psi as? PsiErrorElement)?.let { "ERROR" } ?: node.elementType.toString()
  return if (children.isEmpty()) name else "$name(${children.joinToString(" ") { tree(it) }})"
}

fun errors(file: PsiFile): List<String> {
  val result = ArrayList<String>()
  // Unlike tree, visit descends into every child, leaves included. It collects "offset:
  // description" for each error element in document order.
  fun visit(node: ASTNode) {
    (node.psi as? PsiErrorElement)?.let { result.add("${node.startOffset}: ${it.errorDescription}") }
    node.getChildren(null).forEach(::visit)
  }
  visit(file.node)
  return result
}
