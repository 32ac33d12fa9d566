/*
 * Each class here wraps one parser node as PSI for JSX, ES6 or TypeScript, and most only bind that
 * node to an interface whose default methods supply behavior, such as TypeScriptModule's dotted
 * name or TypeScriptTypeAlias's parsed type. JSX tag names become references: JSXmlTagImpl picks
 * the name tokens that are JS names, and JSXTagNameReference resolves each through JSResolveUtil.
 * TypeScript variables read their type from the annotation after the colon before falling back to
 * JSVariableImpl's type.
 */
package com.intellij.lang.javascript.psi.ecma6.impl

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.lang.ecmascript6.psi.JSClassExpression
import com.intellij.lang.javascript.psi.JSField
import com.intellij.lang.javascript.psi.JSFunctionProperty
import com.intellij.lang.javascript.psi.JSParameter
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression
import com.intellij.lang.javascript.psi.ecma6.*
import com.intellij.lang.javascript.psi.impl.JSElementImpl
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl
import com.intellij.lang.javascript.psi.impl.JSFunctionExpressionImpl
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl
import com.intellij.lang.javascript.psi.impl.JSNewExpressionImpl
import com.intellij.lang.javascript.psi.impl.JSParameterImpl
import com.intellij.lang.javascript.psi.impl.JSStatementImpl
import com.intellij.lang.javascript.psi.impl.JSVariableImpl
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTokenType

// The PSI of ES6, JSX and TypeScript nodes.

class JSXXmlLiteralExpressionImpl(node: ASTNode) : JSExpressionImpl(node), JSXmlLiteralExpression
class JSXmlAttributeImpl(node: ASTNode) : JSElementImpl(node)

/**
 * A JSX tag. A name that is a JS name (capitalised or dotted; others are HTML) refers, in the opening and in the
 * closing tag, as a JS reference there would; of a dotted name, its first part.
 */
class JSXmlTagImpl(node: ASTNode) : ASTWrapperPsiElement(node), XmlTag {
  /**
   * Direct XML_TAG_NAME children are kept when their first character is uppercase or they contain
   * a dot, so `<div>` gets none. Offsets are relative to the tag, and the range stops before the
   * first dot: in `<Foo.Bar>`, with the name at tag offset 1, the range is 1 to 4 and covers Foo.
   */
  override fun getReferences(): Array<PsiReference> =
    node.getChildren(TokenSet.create(XmlTokenType.XML_TAG_NAME)).filter { it.text.first().isUpperCase() || '.' in it.text }
      .map { val start = it.startOffset - node.startOffset; JSXTagNameReference(this, TextRange(start, start + it.text.substringBefore('.').length)) }
      .toTypedArray()
}

/**
 * Ties a tag-name range to the JS declaration of that name; the reference's element is the tag
 * itself.
 */
private class JSXTagNameReference(tag: JSXmlTagImpl, range: TextRange) : PsiReferenceBase<JSXmlTagImpl>(tag, range) {
  /**
   * Taken once, at construction, from the tag's text over the range, e.g. Foo of `<Foo.Bar>`.
   */
  private val name = range.substring(tag.text)

  /**
   * Looks the name up from the tag's position, as JSResolveUtil resolves names.
   */
  override fun resolve(): PsiElement? = JSResolveUtil.resolveName(name, element)

  /** Like a JS reference's: where it resolves to, or the local declaration of its name, such as an import. */
  override fun isReferenceTo(target: PsiElement?): Boolean =
    target != null && (target == resolve() || target == JSResolveUtil.resolveLocally(name, element))
}
class JSPipeExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class ES6TaggedTemplateExpressionImpl(node: ASTNode) : JSExpressionImpl(node), ES6TaggedTemplateExpression
class JSWithClauseImpl(node: ASTNode) : JSElementImpl(node)
class ES6DecoratorImpl(node: ASTNode) : JSElementImpl(node), ES6Decorator

/**
 * The first four TypeScript expression forms implement nothing beyond JSExpression, so they are
 * told apart by class or node type; the as expression adds TypeScriptAsExpression.
 */
class TypeScriptTypeAssertionImpl(node: ASTNode) : JSExpressionImpl(node)
class TypeScriptSatisfiesExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class TypeScriptNotNullExpressionImpl(node: ASTNode) : JSExpressionImpl(node)
class TypeScriptExpressionWithTypeArgumentsImpl(node: ASTNode) : JSExpressionImpl(node)
class TypeScriptAsExpressionImpl(node: ASTNode) : JSExpressionImpl(node), TypeScriptAsExpression
class TypeScriptNewExpressionImpl(node: ASTNode) : JSNewExpressionImpl(node), TypeScriptNewExpression

/**
 * Open so that class expressions inherit all of it and count as TypeScript classes too.
 */
open class TypeScriptClassImpl(node: ASTNode) : JSElementImpl(node), TypeScriptClass
class TypeScriptClassExpressionImpl(node: ASTNode) : TypeScriptClassImpl(node), JSClassExpression
class TypeScriptInterfaceImpl(node: ASTNode) : JSElementImpl(node), TypeScriptInterface
class TypeScriptEnumImpl(node: ASTNode) : JSElementImpl(node), TypeScriptEnum
class TypeScriptEnumFieldImpl(node: ASTNode) : JSVariableImpl(node), TypeScriptEnumField
/**
 * getTypeDeclaration and getParsedTypeDeclaration come from TypeScriptTypeAlias defaults; as a
 * JSClass, it also scans its children for an extends list and a constructor.
 */
class TypeScriptTypeAliasImpl(node: ASTNode) : JSElementImpl(node), TypeScriptTypeAlias
class TypeScriptModuleImpl(node: ASTNode) : JSElementImpl(node), TypeScriptModule {
  /**
   * True when a string literal token is a direct child, as in `declare module "x"`; `namespace
   * A.B` has only identifier children, so it gives false.
   */
  override fun isExternal(): Boolean = node.findChildByType(com.intellij.lang.javascript.JSTokenTypes.STRING_LITERALS) != null
}
class TypeScriptFunctionImpl(node: ASTNode) : JSFunctionImpl(node), TypeScriptFunction
class TypeScriptFunctionExpressionImpl(node: ASTNode) : JSFunctionExpressionImpl(node), TypeScriptFunctionExpression
/**
 * Implements JSFunctionProperty directly on JSFunctionImpl, not by extending
 * JSFunctionPropertyImpl.
 */
class TypeScriptFunctionPropertyImpl(node: ASTNode) : JSFunctionImpl(node), JSFunctionProperty, TypeScriptFunction
class TypeScriptFunctionSignatureImpl(node: ASTNode) : JSFunctionImpl(node), TypeScriptFunctionSignature
class TypeScriptCallSignatureImpl(node: ASTNode) : JSFunctionImpl(node), TypeScriptCallSignature
/**
 * For `let x: string = f()` the annotation's type wins. With no annotation, or one whose getJSType
 * is null (a kind not read from code), JSVariableImpl's own type is used. The qualified super call
 * picks the class's version over any interface default.
 */
class TypeScriptVariableImpl(node: ASTNode) : JSVariableImpl(node), JSVariable {
  /** The type written after the name, else that of its constant initializer. */
  override fun getJSType(): com.intellij.lang.javascript.psi.JSType? =
    com.intellij.lang.javascript.psi.types.TypeScriptTypeParser.typeAfter(this, com.intellij.lang.javascript.JSTokenTypes.COLON)?.jsType ?: super<JSVariableImpl>.getJSType()
}
class TypeScriptFieldImpl(node: ASTNode) : JSVariableImpl(node), JSField
class TypeScriptParameterImpl(node: ASTNode) : JSParameterImpl(node), JSParameter
class TypeScriptPropertySignatureImpl(node: ASTNode) : JSElementImpl(node), TypeScriptPropertySignature
class TypeScriptIndexSignatureImpl(node: ASTNode) : JSElementImpl(node), TypeScriptIndexSignature
class TypeScriptTypeParameterImpl(node: ASTNode) : JSElementImpl(node), TypeScriptTypeParameter
class TypeScriptMappedTypeParameterImpl(node: ASTNode) : JSElementImpl(node), TypeScriptMappedTypeParameter
class TypeScriptTypeParameterListImpl(node: ASTNode) : JSElementImpl(node)
class TypeScriptTypeArgumentListImpl(node: ASTNode) : JSElementImpl(node)
class TypeScriptImportStatementImpl(node: ASTNode) : JSStatementImpl(node), TypeScriptImportStatement
class TypeScriptExternalModuleReferenceImpl(node: ASTNode) : JSElementImpl(node)
class TypeScriptExportAssignmentImpl(node: ASTNode) : JSStatementImpl(node)

/**
 * Open base for the type nodes below; each inherits getJSType, which builds its type with
 * TypeScriptTypeParser.buildType and may return null.
 */
open class TypeScriptTypeImpl(node: ASTNode) : JSElementImpl(node), TypeScriptType
class TypeScriptSingleTypeImpl(node: ASTNode) : TypeScriptTypeImpl(node), TypeScriptSingleType
class TypeScriptObjectTypeImpl(node: ASTNode) : TypeScriptTypeImpl(node), TypeScriptObjectType
class TypeScriptFunctionTypeImpl(node: ASTNode) : TypeScriptTypeImpl(node), TypeScriptFunctionType
class TypeScriptIndexedAccessTypeImpl(node: ASTNode) : TypeScriptTypeImpl(node), TypeScriptIndexedAccessType
class TypeScriptMappedTypeImpl(node: ASTNode) : TypeScriptTypeImpl(node), TypeScriptMappedType
class TypeScriptInferTypeImpl(node: ASTNode) : TypeScriptTypeImpl(node), TypeScriptInferType
/**
 * Its getExpression returns the first JSLiteralExpression child, or null when there is none.
 */
class TypeScriptLiteralTypeImpl(node: ASTNode) : TypeScriptTypeImpl(node), TypeScriptStringLiteralType
