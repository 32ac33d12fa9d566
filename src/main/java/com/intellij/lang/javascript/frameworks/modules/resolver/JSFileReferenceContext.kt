package com.intellij.lang.javascript.frameworks.modules.resolver

import com.intellij.lang.javascript.frameworks.modules.JSDefaultFileReferenceCompletionFilter
import com.intellij.lang.javascript.frameworks.modules.JSModulePathMappings
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiReferenceProvider

/** Where the files a module path names are looked up. */
interface JSFileReferenceContext {
  /** The files the module path names, best first. */
  fun resolve(): List<VirtualFile>
}

fun interface JSFileReferenceContextBuilder {
  fun createFileReferenceContext(unquotedRefText: String, host: PsiElement): JSFileReferenceContext?
}

/**
 * A module path looked up through the path mappings under their roots, else under the default roots; a path
 * without one of the extensions gets each of them in turn.
 */
open class JSDefaultFileReferenceContext(private val text: String, private val host: PsiElement,
                                         private val provider: PsiReferenceProvider?, private val extensions: Array<String>) : JSFileReferenceContext {
  open fun getDefaultRoots(project: Project, moduleName: String, contextFile: VirtualFile): List<VirtualFile?> = listOf(contextFile.parent)

  open fun getReferencesWeight(): Int = 0

  open fun getMappingRoots(): Collection<VirtualFile> = emptyList()

  open fun pathsMappings(): JSModulePathMappings<JSModulePathSubstitution> = JSModulePathMappings.build(emptyList())

  open fun getReferenceCompletionFilter(): Condition<PsiFileSystemItem> = JSDefaultFileReferenceCompletionFilter(host)

  override fun resolve(): List<VirtualFile> {
    // match.second is the text the mapping's "*" matched; it is null when the mapping has no star.
    val match = pathsMappings().findMaxElementByPaths(text)
    val paths = match?.first?.mappings?.map { it.replace("*", match.second.orEmpty()) } ?: listOf(text)
    // A file that is not on disk has no virtual file, so it gets no default roots and resolves to
    // nothing.
    val roots = if (match != null) getMappingRoots()
    else host.containingFile?.virtualFile?.let { getDefaultRoots(host.project, text, it) }.orEmpty().filterNotNull()
    // The result goes root by root, then path by path, with at most one file for each pair of root
    // and path.
    return roots.flatMap { root ->
      paths.mapNotNull { path ->
        (extensions.map(path::plus) + path).firstNotNullOfOrNull {
          // Directories are skipped, so a folder named like the path does not stop the search.
          VfsUtil.findRelativeFile(root, *FileUtil.splitPath(it).toTypedArray())?.takeIf { file -> !file.isDirectory }
        }
      }
    }
  }
}
