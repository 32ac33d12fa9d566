package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.InlayInfo
import com.intellij.codeInsight.hints.Option
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSParameter
import com.intellij.lang.javascript.psi.JSParameterList
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSVarStatement
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

/**
 * Parameter name hints at the arguments of the calls [isApplicable] accepts. A tagged template passes its tag
 * function the strings and then its `${}` arguments: each argument gets the name of its parameter after the first,
 * when the tag names a function declared in a scope around it. Unless [NAMES_FOR_ALL_ARGS] is on, only literals get one.
 */
class TypeScriptInlayParameterHintsProvider(private val isApplicable: (PsiElement) -> Boolean) {
  fun getParameterHints(element: PsiElement): List<InlayInfo> {
    // Only tagged templates get hints here.
    if (element !is ES6TaggedTemplateExpression || !isApplicable(element)) return emptyList()
    // A qualified tag like "a.b" has that text as its name, which no declaration has, so it gets
    // no hints.
    val function = findFunction(element.firstChild as? JSReferenceExpression ?: return emptyList()) ?: return emptyList()
    // The first parameter takes the strings array, so with function tag(s, a, b), tag`x${1}y${2}`
    // names 1 "a:" and 2 "b:".
    val parameters = PsiTreeUtil.getChildOfType(function, JSParameterList::class.java)?.children?.filterIsInstance<JSParameter>()?.drop(1)
    val arguments = PsiTreeUtil.getChildOfType(element, JSStringTemplateExpression::class.java)?.children?.filterIsInstance<JSExpression>()
    return arguments.orEmpty().mapIndexedNotNull { i, argument ->
      // a rest parameter is named at the first of its arguments only
      val parameter = parameters?.getOrNull(i)
      // Arguments beyond the last parameter get no hint.
      if (parameter == null || !NAMES_FOR_ALL_ARGS.get() && argument !is JSLiteralExpression) null
      else InlayInfo((if (parameter.isRest) "..." else "") + parameter.name + ":", argument.textRange.startOffset)
    }
  }

  /** The function declared under the name, or the one a variable of that name holds, in the nearest scope that has it. */
  private fun findFunction(reference: JSReferenceExpression): JSFunction? {
    var function: JSFunction? = null
    // The walk goes on while the lambda returns true, and stops at the nearest scope that declares
    // the name.
    PsiTreeUtil.treeWalkUp(reference, null) { scope, _ ->
      function = scope.children.firstNotNullOfOrNull { declaration ->
        when (declaration) {
          is JSFunction -> declaration.takeIf { it.name == reference.text }
          is JSVarStatement -> declaration.children.firstOrNull { it is JSVariable && it.name == reference.text }
            ?.let { (it as JSVariable).initializer as? JSFunction }
          else -> null
        }
      }
      function == null
    }
    return function
  }

  companion object {
    /** Names at every argument, not only at literals. */
    val NAMES_FOR_ALL_ARGS: Option = Option("SHOW_NAMES_FOR_ALL_ARGS", false)
  }
}
