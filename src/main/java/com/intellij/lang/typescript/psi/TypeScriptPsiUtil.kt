package com.intellij.lang.typescript.psi

import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSParameter
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.TokenSet

object TypeScriptPsiUtil {
  /** The largest element that covers exactly the range, else the smallest that holds it. */
  @JvmStatic
  fun getPsiElementByRange(file: PsiFile, range: TextRange): PsiElement? {
    // Null when no leaf starts at the range start, e.g. an offset at or past the end of the file.
    var element = file.findElementAt(range.startOffset) ?: return null
    // Climbs until the element holds the range. If it runs out of parents, the topmost element
    // reached is returned even though it does not hold the range.
    while (!element.textRange.contains(range)) element = element.parent ?: return element
    while (true) {
      val parent = element.parent
      // Stops below the file, and at the first parent with a larger range, so among nested
      // elements with the same range the outermost is returned.
      if (parent == null || parent is PsiFile || parent.textRange != element.textRange) return element
      element = parent
    }
  }

  /** A constructor parameter that declares a field: `constructor(private x)`. */
  @JvmStatic
  fun isFieldParameter(parameter: JSParameter): Boolean =
    (parameter.parent?.parent as? JSFunction)?.isConstructor == true && parameter.attributeList?.node?.findChildByType(FIELD_MODIFIERS) != null

  /**
   * This matches the `this` pseudo parameter, which types `this` in a function and takes no
   * argument.
   */
  @JvmStatic
  fun isThisParameter(parameter: JSParameter): Boolean = parameter.name == "this"

  /** `declare module "name"`: a module named by a string. */
  @JvmStatic
  fun isAmbientModule(module: TypeScriptModule): Boolean = module.isExternal

  /**
   * Any one of these modifiers on a constructor parameter makes it declare a field.
   */
  private val FIELD_MODIFIERS = TokenSet.create(JSTokenTypes.PUBLIC_KEYWORD, JSTokenTypes.PRIVATE_KEYWORD, JSTokenTypes.PROTECTED_KEYWORD, JSTokenTypes.READONLY_KEYWORD)
}
