/*
 * Declares the element types of the JavaScript and TypeScript syntax tree, each pairing a debug
 * name with the constructor of the PSI built for its nodes. Most are one-line subclasses of
 * JSStubElementTypeImpl, which keeps that constructor as a factory and calls it from construct, so
 * each class adds only its stub type S, its PSI type P and its name. Two types outside the stub
 * hierarchy build their PSI through PsiGenerator, and the argument list type makes its AST node
 * itself through ICompositeElementType. Embedded content types also find a module twin by name in
 * JSStubElementTypes.TypeMap.
 */
package com.intellij.lang.javascript.types

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.javascript.JSElementType
import com.intellij.lang.javascript.JSStubElementTypes
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression
import com.intellij.lang.javascript.psi.JSAssignmentExpression
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSDefinitionExpression
import com.intellij.lang.javascript.psi.JSDestructuringArray
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement
import com.intellij.lang.javascript.psi.JSDestructuringElement
import com.intellij.lang.javascript.psi.JSDestructuringObject
import com.intellij.lang.javascript.psi.JSDestructuringProperty
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSFunctionExpression
import com.intellij.lang.javascript.psi.JSFunctionProperty
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSNewExpression
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSParameter
import com.intellij.lang.javascript.psi.JSParameterList
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.JSReturnStatement
import com.intellij.lang.javascript.psi.JSStubElementType
import com.intellij.lang.javascript.psi.JSVarStatement
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator
import com.intellij.lang.javascript.psi.ecma6.TypeScriptAsExpression
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionExpression
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias
import com.intellij.lang.javascript.psi.ecma6.impl.ES6DecoratorImpl
import com.intellij.lang.javascript.psi.ecma6.impl.JSXmlAttributeImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptAsExpressionImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptCallSignatureImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptClassExpressionImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptClassImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptEnumImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionExpressionImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionPropertyImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionSignatureImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptInterfaceImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptNewExpressionImpl
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeAliasImpl
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeImpl
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeListImpl
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeNameValuePairImpl
import com.intellij.lang.javascript.psi.ecmal4.impl.JSImportStatementImpl
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageStatementImpl
import com.intellij.lang.javascript.psi.ecmal4.impl.JSReferenceListImpl
import com.intellij.lang.javascript.psi.ecmal4.impl.JSReferenceListMemberImpl
import com.intellij.lang.javascript.psi.impl.*
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocCommentImpl
import com.intellij.lang.javascript.psi.stubs.*
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringArrayStubImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringObjectStubImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSSpreadExpressionStubImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.tree.ICompositeElementType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import java.util.function.Function

/** An element type that makes the PSI of its nodes. */
interface PsiGenerator<T : PsiElement> {
  /**
   * Called with a parsed node to get its PSI; the result is nullable, though both implementers in
   * this file, the block statement and case clause types, return a new object for every node.
   */
  fun construct(node: ASTNode): T?
}

/** A stub element type whose nodes get the PSI its factory makes. */
open class JSStubElementTypeImpl<S : StubElement<*>, P : PsiElement>(debugName: String, private val factory: (ASTNode) -> PsiElement) :
  JSStubElementType<S, P>(debugName) {
  /**
   * Runs the factory on every call, so each node gets a fresh PSI object; the factory is typed to
   * return any PsiElement, so the result matches P only through the constructor reference each
   * subclass passes.
   */
  override fun construct(node: ASTNode): PsiElement = factory(node)
}

/** The root type of a JavaScript file of a language. */
class JSFileElementType private constructor(language: Language) : IFileElementType("FILE", language) {
  /**
   * The constructor is private, so a file type is made only through create: one new instance per
   * call, with the same debug name FILE for every language, so only the language tells them apart.
   */
  companion object {
    @JvmStatic
    fun create(language: Language): JSFileElementType = JSFileElementType(language)
  }
}

/** The type of embedded code that has a twin for code that is an ES6 module. */
interface JSEmbeddedBlockElementType {
  /**
   * In this file it is implemented only by the embedded content types; callers get a plain
   * IElementType back, not necessarily another embedded content type.
   */
  fun toModule(): IElementType
}

/** An argument list type whose node is its own PSI, made by the factory from the type. */
class JSArgumentListElementType(debugName: String, private val factory: Function<IElementType, CompositeElement>) :
  JSElementType(debugName), ICompositeElementType {
  /**
   * Through ICompositeElementType the tree builder calls this instead of making a plain composite
   * node; passing this lets the factory give the new node this element type.
   */
  override fun createCompositeNode(): ASTNode = factory.apply(this)
}

/**
 * Extends JSElementType rather than a stub type and builds its PSI through PsiGenerator; the debug
 * name comes from the caller, so several element types can share this class, and all of them make
 * a JSBlockStatementImpl.
 */
class JSBlockStatementEagerElementType(debugName: String) : JSElementType(debugName), PsiGenerator<PsiElement> {
  override fun construct(node: ASTNode): PsiElement = JSBlockStatementImpl(node)
}

/**
 * Builds its PSI through PsiGenerator, like the block statement type, but its debug name is fixed
 * as CASE_CLAUSE, so every instance carries the same name.
 */
class JSCaseClauseElementType : JSElementType("CASE_CLAUSE"), PsiGenerator<PsiElement> {
  override fun construct(node: ASTNode): PsiElement = JSCaseClauseImpl(node)
}

/**
 * Open so the TypeScript type can reuse it; the debug name is the prefix followed by
 * EMBEDDED_CONTENT, and toModule depends on that prefix.
 */
open class JSEmbeddedContentElementType(language: Language?, prefix: String) :
  JSStubElementTypeImpl<JSEmbeddedContentStub, JSEmbeddedContent>(prefix + "EMBEDDED_CONTENT", ::JSEmbeddedContentImpl), JSEmbeddedBlockElementType {
  /**
   * With prefix "" the name is EMBEDDED_CONTENT, and the twin is looked up as
   * MOD_EMBEDDED_CONTENT; with prefix MOD_ the name already starts with MOD_, so this type is
   * returned, and calling toModule again changes nothing. The lookup needs the twin registered in
   * JSStubElementTypes.TypeMap under that name, or !! throws NullPointerException.
   */
  override fun toModule(): IElementType =
    if (debugName.startsWith("MOD_")) this else JSStubElementTypes.TypeMap["MOD_$debugName"]!!
}

/**
 * Adds nothing but its own class and inherits toModule, so its twin is also looked up as MOD_
 * followed by its own debug name.
 */
class TypeScriptEmbeddedContentElementType(language: Language, prefix: String) : JSEmbeddedContentElementType(language, prefix)

/**
 * Makes the same JSEmbeddedContentImpl as the embedded content type but does not implement
 * JSEmbeddedBlockElementType, so it has no toModule twin.
 */
class JSEmbeddedExpressionElementType : JSStubElementTypeImpl<JSEmbeddedContentStub, JSEmbeddedContent>("XML_JS_SCRIPT", ::JSEmbeddedContentImpl)
/**
 * Has the same PSI and stub type as XML_JS_SCRIPT and is told apart from it only by its debug
 * name.
 */
class JSTagGenericArgumentsElementType : JSStubElementTypeImpl<JSEmbeddedContentStub, JSEmbeddedContent>("XML_JS_GENERIC_ARG_SCRIPT", ::JSEmbeddedContentImpl)
/**
 * Its PSI type is plain PsiElement, so this element type gives callers no narrower type for XML
 * attributes than that.
 */
class JSXmlAttributeElementType : JSStubElementTypeImpl<JSStubElement<PsiElement>, PsiElement>("XML_ATTRIBUTE", ::JSXmlAttributeImpl)

/**
 * Fixes the debug name FUNCTION_DECLARATION; the expression, property and TypeScript function
 * types below follow the same pattern, each with its own name and constructor.
 */
class JSFunctionElementType : JSStubElementTypeImpl<JSFunctionStub<JSFunction>, JSFunction>("FUNCTION_DECLARATION", ::JSFunctionImpl)
class JSFunctionExpressionElementType : JSStubElementTypeImpl<JSFunctionExpressionStub<JSFunctionExpression>, JSFunctionExpression>("FUNCTION_EXPRESSION", ::JSFunctionExpressionImpl)
/**
 * Generic in the stub type, so whoever creates it picks S; the PSI it builds is always a
 * JSFunctionPropertyImpl.
 */
class JSFunctionPropertyElementType<S : JSStubElement<*>> : JSStubElementTypeImpl<S, JSFunctionProperty>("FUNCTION_PROPERTY", ::JSFunctionPropertyImpl)
class JSParameterListElementType : JSStubElementTypeImpl<JSParameterListStub, JSParameterList>("PARAMETER_LIST", ::JSParameterListImpl)
class JSParameterElementType : JSStubElementTypeImpl<JSParameterStub, JSParameter>("FORMAL_PARAMETER", ::JSParameterImpl)
/**
 * Shares the stub type JSParameterStub and the PSI type JSParameter with FORMAL_PARAMETER but
 * builds JSDestructuringParameterImpl, so the two kinds differ only in element type and
 * implementation.
 */
class JSDestructuringParameterElementType : JSStubElementTypeImpl<JSParameterStub, JSParameter>("DESTRUCTURING_PARAMETER", ::JSDestructuringParameterImpl)
/**
 * Variables and var statements get separate element types, each with its own stub: JSVariableStub
 * for one variable and JSVarStatementStub for the statement.
 */
class JSVariableElementType : JSStubElementTypeImpl<JSVariableStub<JSVariable>, JSVariable>("VARIABLE", ::JSVariableImpl)
class JSVarStatementElementType : JSStubElementTypeImpl<JSVarStatementStub, JSVarStatement>("VAR_STATEMENT", ::JSVarStatementImpl)
class JSPropertyElementType : JSStubElementTypeImpl<JSPropertyStub, JSProperty>("PROPERTY", ::JSPropertyImpl)
class JSDefinitionExpressionElementType : JSStubElementTypeImpl<JSDefinitionExpressionStub, JSDefinitionExpression>("DEFINITION_EXPRESSION", ::JSDefinitionExpressionImpl)
class JSLiteralExpressionElementType : JSStubElementTypeImpl<JSLiteralExpressionStub, JSLiteralExpression>("LITERAL_EXPRESSION", ::JSLiteralExpressionImpl)
/**
 * Shares JSLiteralExpressionStub and the JSLiteralExpression PSI type with LITERAL_EXPRESSION;
 * only the debug name and the implementation built differ.
 */
class JSStringTemplateExpressionElementType : JSStubElementTypeImpl<JSLiteralExpressionStub, JSLiteralExpression>("STRING_TEMPLATE_EXPRESSION", ::JSStringTemplateExpressionImpl)
class JSDocCommentElementType : JSStubElementTypeImpl<JSDocCommentStub, JSDocComment>("DOC_COMMENT", ::JSDocCommentImpl)
class JSCallExpressionElementType : JSStubElementTypeImpl<JSCallExpressionStub, JSCallExpression>("CALL_EXPRESSION", ::JSCallExpressionImpl)
/**
 * The stub type here is JSNewExpressionStub fixed to JSNewExpression; the TypeScript new
 * expression type near the end of the file uses its own stub and PSI types.
 */
class JSNewExpressionElementType : JSStubElementTypeImpl<JSNewExpressionStub<JSNewExpression>, JSNewExpression>("NEW_EXPRESSION", ::JSNewExpressionImpl)
class JSObjectLiteralExpressionElementType : JSStubElementTypeImpl<JSObjectLiteralExpressionStub, JSObjectLiteralExpression>("OBJECT_LITERAL_EXPRESSION", ::JSObjectLiteralExpressionImpl)
class JSArrayLiteralExpressionElementType : JSStubElementTypeImpl<JSArrayLiteralExpressionStub, JSArrayLiteralExpression>("ARRAY_LITERAL_EXPRESSION", ::JSArrayLiteralExpressionImpl)
class JSAssignmentExpressionElementType : JSStubElementTypeImpl<JSAssignmentExpressionStub, JSAssignmentExpression>("ASSIGNMENT_EXPRESSION", ::JSAssignmentExpressionImpl)
class JSReturnStatementElementType : JSStubElementTypeImpl<JSReturnStatementStub, JSReturnStatement>("RETURN_STATEMENT", ::JSReturnStatementImpl)
/**
 * Generic in T, the destructuring PSI type, with stub JSStubElement<T>; whatever T the creator
 * picks, the object is built by JSDestructuringElementImpl.
 */
class JSDestructuringElementElementType<T : JSDestructuringElement> : JSStubElementTypeImpl<JSStubElement<T>, T>("DESTRUCTURING_ELEMENT", ::JSDestructuringElementImpl)
/**
 * Unlike most types here, S is a concrete stub class, JSDestructuringObjectStubImpl; the array
 * type below does the same.
 */
class JSDestructuringObjectElementType : JSStubElementTypeImpl<JSDestructuringObjectStubImpl, JSDestructuringObject>("DESTRUCTURING_OBJECT", ::JSDestructuringObjectImpl)
class JSDestructuringArrayElementType : JSStubElementTypeImpl<JSDestructuringArrayStubImpl, JSDestructuringArray>("DESTRUCTURING_ARRAY", ::JSDestructuringArrayImpl)
class JSDestructuringArrayRestElementType : JSStubElementTypeImpl<JSDestructuringArrayRestStub, JSDestructuringArrayRestElement>("DESTRUCTURING_ARRAY_REST", ::JSDestructuringArrayRestElementImpl)
class JSDestructuringPropertyElementType : JSStubElementTypeImpl<JSStubElement<JSDestructuringProperty>, JSDestructuringProperty>("DESTRUCTURING_PROPERTY", ::JSDestructuringPropertyImpl)
class JSDestructuringShorthandedPropertyElementType :
  JSStubElementTypeImpl<JSStubElement<JSDestructuringShorthandedProperty>, JSDestructuringShorthandedProperty>("DESTRUCTURING_SHORTHANDED_PROPERTY", ::JSDestructuringShorthandedPropertyImpl)
/**
 * Both S and P are implementation classes, so users of this type see JSSpreadExpressionImpl rather
 * than an interface.
 */
class JSSpreadExpressionElementType : JSStubElementTypeImpl<JSSpreadExpressionStubImpl, JSSpreadExpressionImpl>("SPREAD_EXPRESSION", ::JSSpreadExpressionImpl)
/**
 * The stub type is the generic JSStubElement<JSExpression>, so no stub class specific to empty
 * expressions is named.
 */
class JSEmptyExpressionElementType : JSStubElementTypeImpl<JSStubElement<JSExpression>, JSExpression>("EMPTY_EXPRESSION", ::JSEmptyExpressionImpl)
class JSAttributeElementType : JSStubElementTypeImpl<JSAttributeStub, JSAttribute>("ATTRIBUTE", ::JSAttributeImpl)
class JSAttributeNameValuePairType : JSStubElementTypeImpl<JSAttributeNameValuePairStub, JSAttributeNameValuePair>("ATTRIBUTE_NAME_VALUE_PAIR", ::JSAttributeNameValuePairImpl)
class JSAttributeListElementType : JSStubElementTypeImpl<JSAttributeListStub, JSAttributeList>("ATTRIBUTE_LIST", ::JSAttributeListImpl)
class JSPackageStatementElementType : JSStubElementTypeImpl<JSPackageStatementStub, JSPackageStatement>("PACKAGE_STATEMENT", ::JSPackageStatementImpl)
class JSImportStatementElementType : JSStubElementTypeImpl<JSImportStatementStub, JSImportStatement>("IMPORT_STATEMENT", ::JSImportStatementImpl)
/**
 * Takes its debug name from the caller, so several reference list element types can share this
 * class, all building JSReferenceListImpl.
 */
class JSReferenceListElementType(debugName: String) : JSStubElementTypeImpl<JSReferenceListStub<JSReferenceList>, JSReferenceList>(debugName, ::JSReferenceListImpl)
/**
 * Its debug name is fixed as EXTENDS_LIST_MEMBER, unlike the list type, which takes its name from
 * the caller.
 */
class JSReferenceListMemberElementType : JSStubElementTypeImpl<JSStubElement<JSReferenceListMember>, JSReferenceListMember>("EXTENDS_LIST_MEMBER", ::JSReferenceListMemberImpl)
class ES6DecoratorElementType : JSStubElementTypeImpl<ES6DecoratorStub, ES6Decorator>("ES6_DECORATOR", ::ES6DecoratorImpl)

/**
 * Takes its debug name from the caller; it and the class expression type both use the stub
 * JSStubElement<TypeScriptClass> and the PSI type TypeScriptClass and differ only in the
 * implementation built.
 */
class TypeScriptClassElementType(debugName: String) : JSStubElementTypeImpl<JSStubElement<TypeScriptClass>, TypeScriptClass>(debugName, ::TypeScriptClassImpl)
/**
 * Builds TypeScriptClassExpressionImpl, so a class expression is still seen through the
 * TypeScriptClass type.
 */
class TypeScriptClassExpressionElementType(debugName: String) : JSStubElementTypeImpl<JSStubElement<TypeScriptClass>, TypeScriptClass>(debugName, ::TypeScriptClassExpressionImpl)
class TypeScriptInterfaceElementType : JSStubElementTypeImpl<TypeScriptInterfaceStub, TypeScriptInterface>("TYPESCRIPT_INTERFACE", ::TypeScriptInterfaceImpl)
class TypeScriptEnumElementType : JSStubElementTypeImpl<TypeScriptEnumStub, TypeScriptEnum>("TYPESCRIPT_ENUM", ::TypeScriptEnumImpl)
class TypeScriptTypeAliasElementType : JSStubElementTypeImpl<TypeScriptTypeAliasStub, TypeScriptTypeAlias>("TYPESCRIPT_TYPE_ALIAS", ::TypeScriptTypeAliasImpl)
class TypeScriptModuleElementType : JSStubElementTypeImpl<TypeScriptModuleStub, TypeScriptModule>("TYPESCRIPT_MODULE", ::TypeScriptModuleImpl)
class TypeScriptCallSignatureElementType : JSStubElementTypeImpl<TypeScriptCallSignatureStub, TypeScriptCallSignature>("CALL_SIGNATURE", ::TypeScriptCallSignatureImpl)
/**
 * Named by the caller, so several signature element types can share
 * TypeScriptFunctionSignatureImpl.
 */
class TypeScriptFunctionSignatureElementType(debugName: String) :
  JSStubElementTypeImpl<TypeScriptFunctionSignatureStub, TypeScriptFunctionSignature>(debugName, ::TypeScriptFunctionSignatureImpl)
class TypeScriptFunctionElementType : JSStubElementTypeImpl<TypeScriptFunctionStub<TypeScriptFunction>, TypeScriptFunction>("TYPESCRIPT_FUNCTION", ::TypeScriptFunctionImpl)
class TypeScriptFunctionExpressionElementType :
  JSStubElementTypeImpl<TypeScriptFunctionExpressionStub, TypeScriptFunctionExpression>("TYPESCRIPT_FUNCTION_EXPRESSION", ::TypeScriptFunctionExpressionImpl)
/**
 * Has the same PSI type as FUNCTION_PROPERTY, JSFunctionProperty, but a fixed stub type and
 * TypeScriptFunctionPropertyImpl, where the JavaScript type leaves S to its creator.
 */
class TypeScriptFunctionPropertyElementType : JSStubElementTypeImpl<JSStubElement<JSFunctionProperty>, JSFunctionProperty>("TYPESCRIPT_FUNCTION_PROPERTY", ::TypeScriptFunctionPropertyImpl)
/**
 * Has its own stub type, TypeScriptNewExpressionStub, unlike NEW_EXPRESSION, which keeps
 * JSNewExpressionStub.
 */
class TypeScriptNewExpressionElementType : JSStubElementTypeImpl<TypeScriptNewExpressionStub, TypeScriptNewExpression>("TYPESCRIPT_NEW_EXPRESSION", ::TypeScriptNewExpressionImpl)
/**
 * Builds TypeScriptAsExpressionImpl with the stub type TypeScriptAsExpressionStub under the debug
 * name TYPE_AS_EXPRESSION, which lacks the TYPESCRIPT_ prefix that most fixed-name TypeScript
 * types here use.
 */
class TypeScriptAsExpressionElementType : JSStubElementTypeImpl<TypeScriptAsExpressionStub, TypeScriptAsExpression>("TYPE_AS_EXPRESSION", ::TypeScriptAsExpressionImpl)
