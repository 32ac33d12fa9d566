package com.intellij.lang.ecmascript6.resolve

import com.intellij.lang.ecmascript6.psi.ES6FromClause
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.typescript.modules.TypeScriptNodeSearchProcessor
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsFactory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil

/** Module names in imports, exports and `declare module` to the files they name. */
object JSFileReferencesUtil {
  /**
   * findExtension takes the longest match, so a.d.ts yields .d.ts and not .ts.
   */
  @JvmField
  val IMPLICIT_EXTENSIONS: Array<String> = arrayOf(".d.ts", ".ts", ".tsx", ".mts", ".cts", ".js", ".jsx", ".mjs", ".cjs")

  private val PROCESSOR = TypeScriptNodeSearchProcessor(IMPLICIT_EXTENSIONS.toList(), listOf("types", "typings", "module", "main"))

  /** The modules the element names: that of a `declare module "x"`, or of the from clause of an import or export. */
  @JvmStatic
  fun resolveModuleReferences(element: PsiElement): Collection<PsiElement> {
    // `declare module "x"` has its literal unquoted here. Otherwise the from clause is the element
    // itself or a direct child of it.
    val text = if (element is TypeScriptModule) element.node.findChildByType(JSTokenTypes.STRING_LITERALS)?.text?.let(::unquote)
    else (element as? ES6FromClause ?: PsiTreeUtil.getChildOfType(element, ES6FromClause::class.java))?.referenceText
    // Empty when there is no module name.
    return text?.let { resolveModuleReferenceWithoutMerge(element, it) }.orEmpty()
  }

  /** The file [text] names from the file of [context]: a path relative to it, or a package in node_modules above it. */
  @JvmStatic
  fun resolveModuleReferenceWithoutMerge(context: PsiElement, text: String): Collection<PsiElement> {
    // Resolves from the original file's directory. A file with no virtual file resolves nothing.
    val dir = context.containingFile?.originalFile?.virtualFile?.parent ?: return emptyList()
    val file = TypeScriptFileImportsFactory.resolve(dir, text, PROCESSOR) ?: return emptyList()
    // At most one file.
    return listOfNotNull(PsiManager.getInstance(context.project).findFile(file))
  }


  /**
   * The longest match wins, so a.d.ts gives .d.ts.
   */
  @JvmStatic
  fun findExtension(name: String, extensions: Array<String>): String? = extensions.filter(name::endsWith).maxByOrNull { it.length }

  @JvmStatic
  fun findImplicitExtension(path: String): String? = findExtension(path, IMPLICIT_EXTENSIONS)

  @JvmStatic
  fun trimExistingExtension(path: String, extension: String): String = path.removeSuffix(extension)

  /**
   * Without a listed extension it cuts at the last dot: a.json gives a. A name with no dot stays
   * unchanged.
   */
  @JvmStatic
  fun getFileNameWithoutExtension(name: String, extensions: Array<String>): String =
    findExtension(name, extensions)?.let(name::removeSuffix) ?: name.substringBeforeLast('.')

  /**
   * Strings under two characters are returned unchanged.
   */
  private fun unquote(s: String) = if (s.length >= 2) s.substring(1, s.length - 1) else s
}
