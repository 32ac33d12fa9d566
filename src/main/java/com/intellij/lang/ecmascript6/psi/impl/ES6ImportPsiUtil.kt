package com.intellij.lang.ecmascript6.psi.impl

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil

/** Creates imports in a module. */
object ES6ImportPsiUtil {
  /** An import to create: the binding as the import writes it (`a`, `a as b`, `* as b`), outside braces (default or namespace) or in them. */
  data class CreateImportExportInfo(val name: String, val isDefault: Boolean)

  /**
   * Imports the name from [target] into the file of [scope]: into the braces of an import of that module, or as an
   * import of its own after the last import.
   */
  @JvmStatic
  fun insertImport(scope: PsiElement, info: CreateImportExportInfo, target: PsiElement) {
    /**
     * Looks the file up again from its virtual file.
     */
    val file = PsiManager.getInstance(scope.project).findFile(scope.containingFile.virtualFile)!!
    val document = PsiDocumentManager.getInstance(file.project).getDocument(file)!!
    /**
     * Only top-level imports count.
     */
    val imports = file.children.filterIsInstance<ES6ImportDeclaration>()
    /**
     * The first import that resolves to the target, and the last braced name in it.
     */
    val specifier = imports.firstOrNull { target in JSFileReferencesUtil.resolveModuleReferences(it) }
      ?.let { PsiTreeUtil.findChildrenOfType(it, ES6ImportSpecifier::class.java).lastOrNull() }
    /**
     * A default import always gets a declaration of its own. A named one joins existing braces: `{
     * a }` becomes `{ a, b }`.
     */
    if (!info.isDefault && specifier != null) {
      document.insertString(specifier.textRange.endOffset, ", ${info.name}")
    }
    else {
      val path = VfsUtilCore.findRelativePath(file.virtualFile, target.containingFile.virtualFile, '/')!!
      // Example: lib/util.ts becomes ./lib/util. ../x.js becomes ../x, with no "./" added.
      val module = JSFileReferencesUtil.getFileNameWithoutExtension(path, JSFileReferencesUtil.IMPLICIT_EXTENSIONS).let { if (it.startsWith(".")) it else "./$it" }
      val text = "import ${if (info.isDefault) info.name else "{ ${info.name} }"} from \"$module\";"
      val last = imports.lastOrNull()
      // Without imports the new one goes at the file start with a newline after it; otherwise it
      // goes on a new line after the last import.
      if (last == null) document.insertString(0, text + "\n") else document.insertString(last.textRange.endOffset, "\n" + text)
    }
    /**
     * Commits so that the PSI matches the inserted text for whoever reads it next.
     */
    PsiDocumentManager.getInstance(file.project).commitDocument(document)
  }
}
