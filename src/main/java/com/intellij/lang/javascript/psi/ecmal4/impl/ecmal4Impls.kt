/*
 * Each class wraps one parser node as PSI for the ecmal4 interfaces, and none adds code. Behavior
 * comes from interface defaults such as JSAttributeList.hasModifier, which finds a modifier
 * keyword among the direct children, and JSReferenceList.getMembers, which keeps the JSExpression
 * children.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.psi.ecmal4.*
import com.intellij.lang.javascript.psi.impl.JSElementImpl
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl
import com.intellij.lang.javascript.psi.impl.JSStatementImpl

/**
 * These three implement no interface beyond JSExpression or JSElement.
 */
class JSSuperExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class JSGenericSignatureImpl(node: ASTNode) : JSElementImpl(node)
class JSConditionalCompileVariableReferenceImpl(node: ASTNode) : JSExpressionImpl(node)
class JSAttributeListImpl(node: ASTNode) : JSElementImpl(node), JSAttributeList
class JSAttributeImpl(node: ASTNode) : JSElementImpl(node), JSAttribute
class JSAttributeNameValuePairImpl(node: ASTNode) : JSElementImpl(node), JSAttributeNameValuePair
class JSImportStatementImpl(node: ASTNode) : JSStatementImpl(node), JSImportStatement
class JSPackageStatementImpl(node: ASTNode) : JSStatementImpl(node), JSPackageStatement
class JSReferenceListImpl(node: ASTNode) : JSElementImpl(node), JSReferenceList
class JSReferenceListMemberImpl(node: ASTNode) : JSElementImpl(node), JSReferenceListMember
