package com.intellij.lang.typescript.tsconfig

import com.intellij.lang.ASTNode
import com.intellij.lang.ecmascript6.ES6StubElementTypes
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.config.graph.JSFileImports
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.typescript.TypeScriptElementTypes
import com.intellij.lang.typescript.modules.TypeScriptNodeSearchProcessor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

/**
 * The imports of files for import graphs, as TypeScript follows them: the modules of import and export
 * declarations, `import x = require()` and `import()`, relative to the file or installed in node_modules.
 */
object TypeScriptFileImportsFactory {
  /**
   * Import and export "from" clauses, import() calls and import x = require(). Each holds its
   * module name as a string literal.
   */
  private val MODULE_REFERENCES = setOf(ES6StubElementTypes.FROM_CLAUSE, ES6StubElementTypes.IMPORT_CALL, TypeScriptElementTypes.EXTERNAL_MODULE_REFERENCE)

  /** The imports from [file]. */
  @JvmStatic
  fun createFileImports(project: Project, file: VirtualFile): JSFileImports = JSFileImports(listOf(file)) { importsOf(project, it) }

  /** The imports from the files [config] takes in. */
  @JvmStatic
  fun createFileImports(project: Project, config: TypeScriptConfig): JSFileImports = JSFileImports(config.rootFiles) { importsOf(project, it) }

  private fun importsOf(project: Project, file: VirtualFile): List<VirtualFile> {
    // Files that are not JavaScript or TypeScript, and files without a folder, give no imports.
    val psiFile = PsiManager.getInstance(project).findFile(file) as? JSFile ?: return emptyList()
    val dir = file.parent ?: return emptyList()
    val result = ArrayList<VirtualFile>()
    fun visit(node: ASTNode) {
      if (node.elementType in MODULE_REFERENCES) {
        // Walks down first children, or else to the next sibling, and never back up. The module
        // name is the first string literal on that path.
        val literal = generateSequence(node.firstChildNode) { it.firstChildNode ?: it.treeNext }
          .firstOrNull { JSTokenTypes.STRING_LITERALS.contains(it.elementType) }
        // Quotes are cut off, so './a' becomes ./a. Literals shorter than two characters, and
        // names that do not resolve, are skipped.
        literal?.text?.takeIf { it.length >= 2 }?.let { resolve(dir, it.substring(1, it.length - 1)) }?.let(result::add)
      }
      // Nested nodes are visited too, so an import() inside a function counts.
      node.getChildren(null).forEach(::visit)
    }
    visit(psiFile.node)
    return result
  }

  /** The file a module name refers to from a folder: a relative path, or a package in node_modules. */
  @JvmStatic
  fun resolve(dir: VirtualFile, module: String, processor: TypeScriptNodeSearchProcessor = TypeScriptNodeSearchProcessor.TS_PROCESSOR): VirtualFile? {
    // Relative and absolute names resolve from [dir] only, never through node_modules.
    if (module.startsWith(".") || JSPathMappingsUtil.isAbsolutePath(module)) return JSExactFileReference.resolveFile(dir, module, processor)
    // A scoped name maps to its typings package: @scope/pkg gives @types/scope__pkg, and lodash
    // gives @types/lodash.
    val typings = "@types/" + if (module.startsWith("@")) module.substring(1).replaceFirst("/", "__") else module
    // The nearest node_modules comes first. In each one, the package itself is tried before its
    // typings.
    return generateSequence(dir) { it.parent }.mapNotNull { it.findChild("node_modules") }
      .firstNotNullOfOrNull { JSExactFileReference.resolveFile(it, module, processor) ?: JSExactFileReference.resolveFile(it, typings, processor) }
  }
}
