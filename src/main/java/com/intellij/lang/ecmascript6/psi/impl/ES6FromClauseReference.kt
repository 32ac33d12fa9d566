package com.intellij.lang.ecmascript6.psi.impl

import com.intellij.lang.ecmascript6.psi.ES6FromClause
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.ResolveResult
import com.intellij.psi.impl.source.resolve.reference.impl.providers.PsiFileReference

/** The module name of an import or export as a reference to the file it names. */
class ES6FromClauseReference(private val clause: ES6FromClause) : PsiFileReference {
  override fun getElement(): PsiElement = clause

  /** The name inside its quotes. */
  override fun getRangeInElement(): TextRange {
    // Cannot be null: ES6FromClause creates this reference only when it has a module name.
    val literal = clause.node.findChildByType(JSTokenTypes.STRING_LITERALS)!!
    // Example: a literal of length 5 at offset 5 in the clause gives 1..4 shifted to 6..9.
    return TextRange(1, literal.textLength - 1).shiftRight(literal.startOffset - clause.textRange.startOffset)
  }

  /**
   * With several files, the first one wins.
   */
  override fun resolve(): PsiElement? = clause.resolveReferencedElements().firstOrNull()

  override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> =
    clause.resolveReferencedElements().map(::JSResolveResult).toTypedArray()

  /** Puts the new file name in the last part of the path, without its extension if the path had none. */
  override fun handleElementRename(newElementName: String): PsiElement {
    // Present for the same reason as the literal above.
    val path = clause.referenceText!!
    val last = path.substringAfterLast('/')
    // Example: "./util" renamed to helpers.ts gives "./helpers". "./util.js" gives "./helpers.ts",
    // since the path already had an extension.
    val name = if (JSFileReferencesUtil.findImplicitExtension(last) != null) newElementName
    else JSFileReferencesUtil.getFileNameWithoutExtension(newElementName, JSFileReferencesUtil.IMPLICIT_EXTENSIONS)
    // Only the last segment changes, so "../lib/util" keeps "../lib/".
    return super.handleElementRename(path.removeSuffix(last) + name)
  }
}
