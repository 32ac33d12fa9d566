/*
 * Declares stub interfaces, one per kind of JavaScript and TypeScript element, all rooted in
 * JSStubElement. That root ties a stub to its PSI type through StubElement's type parameter. None
 * of them declares members, so each one only fixes or narrows the PSI type its stub stands for.
 * The generic ones, for functions, variables, reference lists and new expressions, leave the PSI
 * type open so that TypeScript or other subtypes can narrow it further.
 */
package com.intellij.lang.javascript.psi.stubs

import com.intellij.lang.javascript.psi.JSArrayLiteralExpression
import com.intellij.lang.javascript.psi.JSAssignmentExpression
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSDefinitionExpression
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSFunctionExpression
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSNewExpression
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSParameter
import com.intellij.lang.javascript.psi.JSParameterList
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.JSReturnStatement
import com.intellij.lang.javascript.psi.JSVarStatement
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator
import com.intellij.lang.javascript.psi.ecma6.TypeScriptAsExpression
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionExpression
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement

// The stubs of JavaScript elements. The plug-in keeps no stub index, so they are only named, as the
// element types declare them.

interface JSStubElement<T : PsiElement> : StubElement<T>
/**
 * Generic over the function type, so that function expressions and TypeScript functions can extend
 * it with narrower element types.
 */
interface JSFunctionStub<T : JSFunction> : JSStubElement<T>
/**
 * Extends the function stub, so any function expression stub is also a function stub.
 */
interface JSFunctionExpressionStub<T : JSFunctionExpression> : JSFunctionStub<T>
interface JSParameterListStub : JSStubElement<JSParameterList>
/**
 * Extends JSStubElement directly rather than JSVariableStub, so in this hierarchy a parameter stub
 * is not a variable stub.
 */
interface JSParameterStub : JSStubElement<JSParameter>
/**
 * Left open over the variable type, so a stub can name the exact variable element it stands for.
 */
interface JSVariableStub<T : JSVariable> : JSStubElement<T>
interface JSVarStatementStub : JSStubElement<JSVarStatement>
interface JSPropertyStub : JSStubElement<JSProperty>
interface JSAttributeStub : JSStubElement<JSAttribute>
interface JSAttributeNameValuePairStub : JSStubElement<JSAttributeNameValuePair>
interface JSAttributeListStub : JSStubElement<JSAttributeList>
interface JSPackageStatementStub : JSStubElement<JSPackageStatement>
interface JSImportStatementStub : JSStubElement<JSImportStatement>
/**
 * Generic, so each kind of reference list can fix its own element type.
 */
interface JSReferenceListStub<T : JSReferenceList> : JSStubElement<T>
interface JSDefinitionExpressionStub : JSStubElement<JSDefinitionExpression>
interface JSLiteralExpressionStub : JSStubElement<JSLiteralExpression>
interface JSDocCommentStub : JSStubElement<JSDocComment>
interface JSCallExpressionStub : JSStubElement<JSCallExpression>
/**
 * Generic, so TypeScriptNewExpressionStub can narrow it to TypeScriptNewExpression.
 */
interface JSNewExpressionStub<T : JSNewExpression> : JSStubElement<T>
interface JSObjectLiteralExpressionStub : JSStubElement<JSObjectLiteralExpression>
interface JSArrayLiteralExpressionStub : JSStubElement<JSArrayLiteralExpression>
interface JSAssignmentExpressionStub : JSStubElement<JSAssignmentExpression>
interface JSReturnStatementStub : JSStubElement<JSReturnStatement>
/**
 * The interface that JSEmbeddedContentStubImpl implements.
 */
interface JSEmbeddedContentStub : JSStubElement<JSEmbeddedContent>
interface ES6DecoratorStub : JSStubElement<ES6Decorator>
interface TypeScriptInterfaceStub : JSStubElement<TypeScriptInterface>
interface TypeScriptEnumStub : JSStubElement<TypeScriptEnum>
interface TypeScriptTypeAliasStub : JSStubElement<TypeScriptTypeAlias>
interface TypeScriptModuleStub : JSStubElement<TypeScriptModule>
interface TypeScriptCallSignatureStub : JSStubElement<TypeScriptCallSignature>
interface TypeScriptFunctionSignatureStub : JSStubElement<TypeScriptFunctionSignature>
/**
 * Extends JSFunctionStub, so code that takes a function stub also accepts TypeScript function
 * stubs.
 */
interface TypeScriptFunctionStub<T : TypeScriptFunction> : JSFunctionStub<T>
/**
 * Fixes the generic function expression stub to TypeScriptFunctionExpression, which makes it a
 * function stub as well.
 */
interface TypeScriptFunctionExpressionStub : JSFunctionExpressionStub<TypeScriptFunctionExpression>
/**
 * Fixes the generic new expression stub to TypeScriptNewExpression.
 */
interface TypeScriptNewExpressionStub : JSNewExpressionStub<TypeScriptNewExpression>
interface TypeScriptAsExpressionStub : JSStubElement<TypeScriptAsExpression>
