/*
 * Gives each ES6 node its PSI class: each class only joins a platform base (expression, statement,
 * element or variable) to the ES6 interface it implements, if any. Each gets its behaviour from
 * that base and the interface's default methods. A node type creates these classes from an AST
 * node, as ES6ReferenceListElementType does with ES6ReferenceListImpl.
 */
package com.intellij.lang.ecmascript6.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.lang.ecmascript6.psi.*
import com.intellij.lang.javascript.psi.JSField
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.psi.impl.JSElementImpl
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl
import com.intellij.lang.javascript.psi.impl.JSStatementImpl
import com.intellij.lang.javascript.psi.impl.JSVariableImpl

// The PSI of ES6 nodes: classes, modules and meta properties.

class ES6MetaPropertyImpl(node: ASTNode) : JSExpressionImpl(node), Es6MetaProperty
/**
 * Implements no ES6 interface, so it offers only what JSExpressionImpl gives.
 */
class JSBindExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class ES6DoExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
/**
 * Open so that ES6ClassExpressionImpl can share its class behaviour while also being an
 * expression.
 */
open class ES6ClassImpl(node: ASTNode) : JSElementImpl(node), JSClass
class ES6ClassExpressionImpl(node: ASTNode) : ES6ClassImpl(node), JSClassExpression
class ES6FieldImpl(node: ASTNode) : JSVariableImpl(node), JSField
class ES6FieldStatementImpl(node: ASTNode) : JSStatementImpl(node)
class ES6DecoratorDeclarationImpl(node: ASTNode) : JSElementImpl(node), JSFunction
class ES6ReferenceListImpl(node: ASTNode) : JSElementImpl(node), ES6ReferenceList
class ES6ImportCallImpl(node: ASTNode) : JSExpressionImpl(node), ES6ImportCall
class ES6ImportDeclarationImpl(node: ASTNode) : JSStatementImpl(node), ES6ImportDeclaration
class ES6ExportDeclarationImpl(node: ASTNode) : JSStatementImpl(node), ES6ExportDeclaration
class ES6ExportDefaultAssignmentImpl(node: ASTNode) : JSStatementImpl(node), ES6ExportDefaultAssignment
/**
 * ES6DefaultExportReferenceSearcher finds this class as the first ES6ImportedBinding child of an
 * import declaration.
 */
class ES6ImportedBindingImpl(node: ASTNode) : JSElementImpl(node), ES6ImportedBinding
class ES6NamedImportsImpl(node: ASTNode) : JSElementImpl(node)
class ES6ImportSpecifierImpl(node: ASTNode) : JSElementImpl(node), ES6ImportSpecifier
class ES6ExportSpecifierImpl(node: ASTNode) : JSElementImpl(node), ES6ExportSpecifier
class ES6FromClauseImpl(node: ASTNode) : JSElementImpl(node), ES6FromClause
class ES6ComputedNameImpl(node: ASTNode) : JSElementImpl(node), ES6ComputedName
