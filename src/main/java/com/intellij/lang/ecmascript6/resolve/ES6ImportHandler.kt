/*
 * Tells whether a declaration is exported from its module, checking its own modifiers before the
 * export statements of its export scope.
 */
package com.intellij.lang.ecmascript6.resolve

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner
import com.intellij.psi.PsiElement

/** What ES6 modules export. */
object ES6ImportHandler {
  /** Exported where it is declared, or by name or as the default in an export of its module. */
  @JvmStatic
  fun isExportedWithNameOrDefaultOrAssignment(element: PsiElement): Boolean {
    // An `export` modifier on the element settles it without resolving anything.
    if ((element as? JSAttributeListOwner)?.attributeList?.node?.findChildByType(JSTokenTypes.EXPORT_KEYWORD) != null) return true
    // Without a file, module or embedded scope, nothing exports it.
    val scope = ES6PsiUtil.getExportScope(element) ?: return false
    // Re-exports with a from clause are skipped, as their names belong to another module.
    return scope.children.any { c ->
      c is ES6ExportDeclaration && c.fromClause == null && c.children.any { it is ES6ExportSpecifier && it.resolve() == element } ||
      c is ES6ExportDefaultAssignment && (c.children.lastOrNull { it is JSReferenceExpression } as? JSReferenceExpression)?.resolve() == element
    }
  }
}
