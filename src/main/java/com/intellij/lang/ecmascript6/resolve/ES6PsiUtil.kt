package com.intellij.lang.ecmascript6.resolve

import com.intellij.lang.ecmascript6.ES6StubElementTypes
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.TokenSet

/** ES6 modules: the scopes that export, and whether they are modules. */
object ES6PsiUtil {
  /** Import and export declarations. */
  @JvmField
  val DECLARATIONS: TokenSet = TokenSet.create(ES6StubElementTypes.IMPORT_DECLARATION, ES6StubElementTypes.EXPORT_DECLARATION,
                                               ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT)

  /** A file, a module body or embedded code: what exports and imports belong to. */
  @JvmStatic
  fun isExportScope(element: PsiElement?): Boolean = element is JSFile || element is TypeScriptModule || element is JSEmbeddedContent

  /** The export scope around the element. */
  @JvmStatic
  fun getExportScope(element: PsiElement): PsiElement? = generateSequence(element.context) { it.context }.firstOrNull(::isExportScope)

  /** A module of its own: an external TypeScript module, or a scope with import or export declarations or exported declarations. */
  @JvmStatic
  fun isExternalModule(scope: PsiElement?): Boolean = when (scope) {
    is TypeScriptModule -> scope.isExternal
    // A null scope is no module. A TypeScript module is decided by isExternal alone, whatever it
    // contains.
    null -> false
    else -> isExportScope(scope) && scope.children.any {
      // Only direct children count: an import, an export or an `export function f()` nested deeper
      // does not make the scope a module.
      DECLARATIONS.contains(it.node.elementType) || isExported(it)
    }
  }

  /** Declared with `export` in its own modifiers. */
  @JvmStatic
  fun isExported(e: PsiElement): Boolean = e.children.any { it is JSAttributeList && it.node.findChildByType(JSTokenTypes.EXPORT_KEYWORD) != null }

  /** Embedded code, such as a script of an HTML file, that is a module. */
  @JvmStatic
  fun isEmbeddedModule(element: PsiElement?): Boolean = element is JSEmbeddedContent && isExternalModule(element)
}
