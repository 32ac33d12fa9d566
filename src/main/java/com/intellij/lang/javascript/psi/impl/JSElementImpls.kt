package com.intellij.lang.javascript.psi.impl

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.psi.*
import com.intellij.lang.javascript.psi.stubs.JSStubElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.impl.source.tree.CompositePsiElement
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.tree.IElementType

// The PSI of JavaScript nodes: each node type of the parser gets its class.

open class JSElementImpl(node: ASTNode) : ASTWrapperPsiElement(node), JSElement {
  override fun accept(visitor: PsiElementVisitor) = if (visitor is JSElementVisitor) visitor.visitByKind(this) else visitor.visitElement(this)

  /** Only the scope that declares it, for a declaration whose scope is no script file's global one. */
  override fun getUseScope(): SearchScope = JSUseScopeProvider.getUseScopeElement(this)?.let { LocalSearchScope(it) } ?: super<ASTWrapperPsiElement>.getUseScope()
}
open class JSExpressionImpl(node: ASTNode) : JSElementImpl(node), JSExpression
open class JSStatementImpl(node: ASTNode) : JSElementImpl(node), JSStatement

interface JSDestructuringArrayRestStub : JSStubElement<JSDestructuringArrayRestElement>

/** An argument list, whose node is its own PSI. */
class JSArgumentListImpl(type: IElementType) : CompositePsiElement(type), JSArgumentList

class JSBlockStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSLabeledStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSExpressionStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSDebuggerStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSEmptyStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSIfStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSContinueStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSBreakStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSWithStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSThrowStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSTryStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSCatchBlockImpl(node: ASTNode) : JSElementImpl(node)
class JSSwitchStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSCaseClauseImpl(node: ASTNode) : JSElementImpl(node)
class JSForStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSForInStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSWhileStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSDoWhileStatementImpl(node: ASTNode) : JSStatementImpl(node)
class JSVarStatementImpl(node: ASTNode) : JSStatementImpl(node), JSVarStatement
class JSReturnStatementImpl(node: ASTNode) : JSStatementImpl(node), JSReturnStatement

class JSThisExpressionImpl(node: ASTNode) : JSExpressionImpl(node), JSThisExpression
class JSReferenceExpressionImpl(node: ASTNode) : JSExpressionImpl(node), JSReferenceExpression
class JSParenthesizedExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class JSYieldExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class JSConditionalExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class JSBinaryExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class JSPrefixExpressionImpl(node: ASTNode) : JSExpressionImpl(node), JSPrefixExpression
class JSThrowExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class JSPostfixExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class JSCommaExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class JSIndexedPropertyAccessExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class JSOuterLanguageElementExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
open class JSLiteralExpressionImpl(node: ASTNode) : JSExpressionImpl(node), JSLiteralExpression
class JSStringTemplateExpressionImpl(node: ASTNode) : JSLiteralExpressionImpl(node), com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression
open class JSCallExpressionImpl(node: ASTNode) : JSExpressionImpl(node), JSCallExpression
open class JSNewExpressionImpl(node: ASTNode) : JSCallExpressionImpl(node), JSNewExpression
class JSObjectLiteralExpressionImpl(node: ASTNode) : JSExpressionImpl(node), JSObjectLiteralExpression
class JSArrayLiteralExpressionImpl(node: ASTNode) : JSExpressionImpl(node), JSArrayLiteralExpression
class JSAssignmentExpressionImpl(node: ASTNode) : JSExpressionImpl(node), JSAssignmentExpression
class JSDefinitionExpressionImpl(node: ASTNode) : JSExpressionImpl(node), JSDefinitionExpression
class JSSpreadExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class JSEmptyExpressionImpl(node: ASTNode) : JSExpressionImpl(node)

open class JSFunctionImpl(node: ASTNode) : JSElementImpl(node), JSFunction
open class JSFunctionExpressionImpl(node: ASTNode) : JSFunctionImpl(node), JSFunctionExpression
open class JSFunctionPropertyImpl(node: ASTNode) : JSFunctionImpl(node), JSFunctionProperty
class JSParameterListImpl(node: ASTNode) : JSElementImpl(node), JSParameterList
open class JSVariableImpl(node: ASTNode) : JSElementImpl(node), JSVariable
open class JSParameterImpl(node: ASTNode) : JSVariableImpl(node), JSParameter
class JSDestructuringParameterImpl(node: ASTNode) : JSParameterImpl(node), JSDestructuringElement
class JSPropertyImpl(node: ASTNode) : JSElementImpl(node), com.intellij.lang.ecmascript6.psi.ES6Property
class JSDestructuringElementImpl(node: ASTNode) : JSElementImpl(node), JSDestructuringElement
class JSDestructuringObjectImpl(node: ASTNode) : JSElementImpl(node), JSDestructuringObject
class JSDestructuringArrayImpl(node: ASTNode) : JSElementImpl(node), JSDestructuringArray
class JSDestructuringArrayRestElementImpl(node: ASTNode) : JSElementImpl(node), JSDestructuringArrayRestElement
class JSDestructuringPropertyImpl(node: ASTNode) : JSElementImpl(node), JSDestructuringProperty
class JSDestructuringShorthandedPropertyImpl(node: ASTNode) : JSElementImpl(node), JSDestructuringShorthandedProperty
class JSEmbeddedContentImpl(node: ASTNode) : JSElementImpl(node), JSEmbeddedContent
