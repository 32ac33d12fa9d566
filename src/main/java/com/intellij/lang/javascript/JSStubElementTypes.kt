/*
 * Creates one shared instance of each element type used for JavaScript, TypeScript, Flow and
 * related syntax trees, and exposes them as static fields of one interface. Most are stub element
 * types, each pairing a stub class with a PSI interface, so trees can be saved as stubs and
 * rebuilt from them. The companion initializes its fields top to bottom, and the two TokenSets are
 * built from fields declared above them. EMBEDDED_EXPRESSION is defined inline as an anonymous
 * stub type rather than a named class. TypeMap, initialized only after the companion, maps each
 * field's name to its instance for lookup by string.
 */
package com.intellij.lang.javascript

import com.intellij.lang.ASTNode
import com.intellij.lang.actionscript.ActionScriptStubElementTypes
import com.intellij.lang.ecmascript6.psi.stubs.ES6ReferenceListStub
import com.intellij.lang.ecmascript6.types.ES6ReferenceListElementType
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
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSFunctionExpression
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
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList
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
import com.intellij.lang.javascript.psi.impl.JSDestructuringArrayRestStub
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl
import com.intellij.lang.javascript.psi.impl.JSSpreadExpressionImpl
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorStub
import com.intellij.lang.javascript.psi.stubs.JSArrayLiteralExpressionStub
import com.intellij.lang.javascript.psi.stubs.JSAssignmentExpressionStub
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub
import com.intellij.lang.javascript.psi.stubs.JSAttributeNameValuePairStub
import com.intellij.lang.javascript.psi.stubs.JSAttributeStub
import com.intellij.lang.javascript.psi.stubs.JSCallExpressionStub
import com.intellij.lang.javascript.psi.stubs.JSDefinitionExpressionStub
import com.intellij.lang.javascript.psi.stubs.JSDocCommentStub
import com.intellij.lang.javascript.psi.stubs.JSEmbeddedContentStub
import com.intellij.lang.javascript.psi.stubs.JSFunctionExpressionStub
import com.intellij.lang.javascript.psi.stubs.JSFunctionStub
import com.intellij.lang.javascript.psi.stubs.JSImportStatementStub
import com.intellij.lang.javascript.psi.stubs.JSLiteralExpressionStub
import com.intellij.lang.javascript.psi.stubs.JSNewExpressionStub
import com.intellij.lang.javascript.psi.stubs.JSObjectLiteralExpressionStub
import com.intellij.lang.javascript.psi.stubs.JSPackageStatementStub
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub
import com.intellij.lang.javascript.psi.stubs.JSParameterStub
import com.intellij.lang.javascript.psi.stubs.JSPropertyStub
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub
import com.intellij.lang.javascript.psi.stubs.JSReturnStatementStub
import com.intellij.lang.javascript.psi.stubs.JSStubElement
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub
import com.intellij.lang.javascript.psi.stubs.JSVariableStub
import com.intellij.lang.javascript.psi.stubs.TypeScriptAsExpressionStub
import com.intellij.lang.javascript.psi.stubs.TypeScriptCallSignatureStub
import com.intellij.lang.javascript.psi.stubs.TypeScriptEnumStub
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionExpressionStub
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionStub
import com.intellij.lang.javascript.psi.stubs.TypeScriptInterfaceStub
import com.intellij.lang.javascript.psi.stubs.TypeScriptModuleStub
import com.intellij.lang.javascript.psi.stubs.TypeScriptNewExpressionStub
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeAliasStub
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringArrayStubImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringObjectStubImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSEmbeddedContentStubImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSSpreadExpressionStubImpl
import com.intellij.lang.javascript.types.ES6DecoratorElementType
import com.intellij.lang.javascript.types.JSArrayLiteralExpressionElementType
import com.intellij.lang.javascript.types.JSAssignmentExpressionElementType
import com.intellij.lang.javascript.types.JSAttributeElementType
import com.intellij.lang.javascript.types.JSAttributeListElementType
import com.intellij.lang.javascript.types.JSAttributeNameValuePairType
import com.intellij.lang.javascript.types.JSCallExpressionElementType
import com.intellij.lang.javascript.types.JSDefinitionExpressionElementType
import com.intellij.lang.javascript.types.JSDestructuringArrayElementType
import com.intellij.lang.javascript.types.JSDestructuringArrayRestElementType
import com.intellij.lang.javascript.types.JSDestructuringElementElementType
import com.intellij.lang.javascript.types.JSDestructuringObjectElementType
import com.intellij.lang.javascript.types.JSDestructuringParameterElementType
import com.intellij.lang.javascript.types.JSDestructuringPropertyElementType
import com.intellij.lang.javascript.types.JSDestructuringShorthandedPropertyElementType
import com.intellij.lang.javascript.types.JSDocCommentElementType
import com.intellij.lang.javascript.types.JSEmbeddedContentElementType
import com.intellij.lang.javascript.types.JSEmbeddedExpressionElementType
import com.intellij.lang.javascript.types.JSEmptyExpressionElementType
import com.intellij.lang.javascript.types.JSFunctionElementType
import com.intellij.lang.javascript.types.JSFunctionExpressionElementType
import com.intellij.lang.javascript.types.JSFunctionPropertyElementType
import com.intellij.lang.javascript.types.JSImportStatementElementType
import com.intellij.lang.javascript.types.JSLiteralExpressionElementType
import com.intellij.lang.javascript.types.JSNewExpressionElementType
import com.intellij.lang.javascript.types.JSObjectLiteralExpressionElementType
import com.intellij.lang.javascript.types.JSPackageStatementElementType
import com.intellij.lang.javascript.types.JSParameterElementType
import com.intellij.lang.javascript.types.JSParameterListElementType
import com.intellij.lang.javascript.types.JSPropertyElementType
import com.intellij.lang.javascript.types.JSReferenceListElementType
import com.intellij.lang.javascript.types.JSReferenceListMemberElementType
import com.intellij.lang.javascript.types.JSReturnStatementElementType
import com.intellij.lang.javascript.types.JSSpreadExpressionElementType
import com.intellij.lang.javascript.types.JSStringTemplateExpressionElementType
import com.intellij.lang.javascript.types.JSTagGenericArgumentsElementType
import com.intellij.lang.javascript.types.JSVarStatementElementType
import com.intellij.lang.javascript.types.JSVariableElementType
import com.intellij.lang.javascript.types.JSXmlAttributeElementType
import com.intellij.lang.javascript.types.TypeScriptAsExpressionElementType
import com.intellij.lang.javascript.types.TypeScriptCallSignatureElementType
import com.intellij.lang.javascript.types.TypeScriptClassElementType
import com.intellij.lang.javascript.types.TypeScriptClassExpressionElementType
import com.intellij.lang.javascript.types.TypeScriptEmbeddedContentElementType
import com.intellij.lang.javascript.types.TypeScriptEnumElementType
import com.intellij.lang.javascript.types.TypeScriptFunctionElementType
import com.intellij.lang.javascript.types.TypeScriptFunctionExpressionElementType
import com.intellij.lang.javascript.types.TypeScriptFunctionPropertyElementType
import com.intellij.lang.javascript.types.TypeScriptFunctionSignatureElementType
import com.intellij.lang.javascript.types.TypeScriptInterfaceElementType
import com.intellij.lang.javascript.types.TypeScriptModuleElementType
import com.intellij.lang.javascript.types.TypeScriptNewExpressionElementType
import com.intellij.lang.javascript.types.TypeScriptTypeAliasElementType
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.IStubElementType
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

import kotlin.jvm.JvmField

/**
 * The interface declares no abstract members, so nothing implements it; it serves only as a holder
 * for the companion's static fields and for the nested TypeMap object.
 */
interface JSStubElementTypes {
  companion object {
    /**
     * The first type argument is the stub class and the second is the PSI interface. Creating a
     * stub from that PSI, or restoring one from a stream, must yield that stub class.
     */
    @JvmField
    val FUNCTION_DECLARATION: JSStubElementType<JSFunctionStub<JSFunction>, JSFunction> = JSFunctionElementType()
    @JvmField
    val PARAMETER_LIST: JSStubElementType<JSParameterListStub, JSParameterList> = JSParameterListElementType()
    @JvmField
    val FORMAL_PARAMETER: JSStubElementType<JSParameterStub, JSParameter> = JSParameterElementType()
    @JvmField
    val VARIABLE: JSStubElementType<JSVariableStub<JSVariable>, JSVariable> = JSVariableElementType()
    @JvmField
    val ATTRIBUTE: JSStubElementType<JSAttributeStub, JSAttribute> = JSAttributeElementType()
    @JvmField
    val ATTRIBUTE_NAME_VALUE_PAIR: JSStubElementType<JSAttributeNameValuePairStub, JSAttributeNameValuePair> = JSAttributeNameValuePairType()
    @JvmField
    val ATTRIBUTE_LIST: JSStubElementType<JSAttributeListStub, JSAttributeList> = JSAttributeListElementType()
    @JvmField
    val PACKAGE_STATEMENT: JSStubElementType<JSPackageStatementStub, JSPackageStatement> = JSPackageStatementElementType()
    @JvmField
    val IMPORT_STATEMENT: JSStubElementType<JSImportStatementStub, JSImportStatement> = JSImportStatementElementType()
    /**
     * EXTENDS_LIST and IMPLEMENTS_LIST use the same element type class and differ only in the name
     * string. This field is declared with the concrete class, while IMPLEMENTS_LIST is declared
     * with the narrower JSStubElementType interface.
     */
    @JvmField
    val EXTENDS_LIST: JSReferenceListElementType = JSReferenceListElementType("EXTENDS_LIST")
    /**
     * Declared with its concrete class rather than JSStubElementType, so callers see all of that
     * class's own members.
     */
    @JvmField
    val EXTENDS_LIST_MEMBER: JSReferenceListMemberElementType = JSReferenceListMemberElementType()
    /**
     * Uses its own element type and ES6ReferenceListStub, unlike EXTENDS_LIST, which uses
     * JSReferenceListElementType and ES6_-free stub types. Checks against EXTENDS_LIST therefore
     * do not match ES6 extends lists.
     */
    @JvmField
    val ES6_EXTENDS_LIST: JSStubElementType<ES6ReferenceListStub, ES6ReferenceList> = ES6ReferenceListElementType()
    /**
     * The string passed in is the same text as the field name and its TypeMap key, as it is for
     * the other types built with an explicit name.
     */
    @JvmField
    val IMPLEMENTS_LIST: JSStubElementType<JSReferenceListStub<JSReferenceList>, JSReferenceList> = JSReferenceListElementType("IMPLEMENTS_LIST")
    /**
     * The class and class-expression types are declared with their concrete classes, unlike most
     * neighbours declared as JSStubElementType.
     */
    @JvmField
    val TYPESCRIPT_CLASS: TypeScriptClassElementType = TypeScriptClassElementType("TYPESCRIPT_CLASS")
    @JvmField
    val TYPESCRIPT_CLASS_EXPRESSION: TypeScriptClassExpressionElementType = TypeScriptClassExpressionElementType("TYPESCRIPT_CLASS_EXPRESSION")
    @JvmField
    val TYPESCRIPT_INTERFACE: JSStubElementType<TypeScriptInterfaceStub, TypeScriptInterface> = TypeScriptInterfaceElementType()
    @JvmField
    val TYPESCRIPT_ENUM: JSStubElementType<TypeScriptEnumStub, TypeScriptEnum> = TypeScriptEnumElementType()
    @JvmField
    val TYPESCRIPT_TYPE_ALIAS: JSStubElementType<TypeScriptTypeAliasStub, TypeScriptTypeAlias> = TypeScriptTypeAliasElementType()
    @JvmField
    val TYPESCRIPT_MODULE: JSStubElementType<TypeScriptModuleStub, TypeScriptModule> = TypeScriptModuleElementType()
    @JvmField
    val CALL_SIGNATURE: JSStubElementType<TypeScriptCallSignatureStub, TypeScriptCallSignature> = TypeScriptCallSignatureElementType()
    /**
     * Among the TypeScript function types, this is the one constructed with an explicit name
     * string, which again matches its field name.
     */
    @JvmField
    val FUNCTION_SIGNATURE: JSStubElementType<TypeScriptFunctionSignatureStub, TypeScriptFunctionSignature> = TypeScriptFunctionSignatureElementType("FUNCTION_SIGNATURE")
    @JvmField
    val TYPESCRIPT_FUNCTION: JSStubElementType<TypeScriptFunctionStub<TypeScriptFunction>, TypeScriptFunction> = TypeScriptFunctionElementType()
    @JvmField
    val TYPESCRIPT_FUNCTION_EXPRESSION: JSStubElementType<TypeScriptFunctionExpressionStub, TypeScriptFunctionExpression> = TypeScriptFunctionExpressionElementType()
    /**
     * Kept separate from FUNCTION_PROPERTY further down, which uses a different element type
     * class; a check against one does not match the other.
     */
    @JvmField
    val TYPESCRIPT_FUNCTION_PROPERTY: TypeScriptFunctionPropertyElementType = TypeScriptFunctionPropertyElementType()
    @JvmField
    val ES6_DECORATOR: JSStubElementType<ES6DecoratorStub, ES6Decorator> = ES6DecoratorElementType()
    @JvmField
    val TYPESCRIPT_NEW_EXPRESSION: JSStubElementType<TypeScriptNewExpressionStub, TypeScriptNewExpression> = TypeScriptNewExpressionElementType()
    @JvmField
    val VAR_STATEMENT: JSStubElementType<JSVarStatementStub, JSVarStatement> = JSVarStatementElementType()
    @JvmField
    val FUNCTION_EXPRESSION: JSStubElementType<JSFunctionExpressionStub<JSFunctionExpression>, JSFunctionExpression> = JSFunctionExpressionElementType()
    @JvmField
    val PROPERTY: JSStubElementType<JSPropertyStub, JSProperty> = JSPropertyElementType()
    @JvmField
    val DEFINITION_EXPRESSION: JSStubElementType<JSDefinitionExpressionStub, JSDefinitionExpression> = JSDefinitionExpressionElementType()
    /**
     * LITERAL_EXPRESSION and STRING_TEMPLATE_EXPRESSION below share the same stub and PSI type
     * arguments but are distinct instances. An identity check tells the two apart even though
     * their stubs have the same class.
     */
    @JvmField
    val LITERAL_EXPRESSION: JSStubElementType<JSLiteralExpressionStub, JSLiteralExpression> = JSLiteralExpressionElementType()
    /**
     * A template literal produces JSLiteralExpression PSI and a JSLiteralExpressionStub, exactly
     * like a plain literal. Only this element type instance distinguishes the two.
     */
    @JvmField
    val STRING_TEMPLATE_EXPRESSION: JSStubElementType<JSLiteralExpressionStub, JSLiteralExpression> = JSStringTemplateExpressionElementType()
    @JvmField
    val DOC_COMMENT: JSStubElementType<JSDocCommentStub, JSDocComment> = JSDocCommentElementType()
    @JvmField
    val CALL_EXPRESSION: JSStubElementType<JSCallExpressionStub, JSCallExpression> = JSCallExpressionElementType()
    @JvmField
    val NEW_EXPRESSION: JSStubElementType<JSNewExpressionStub<JSNewExpression>, JSNewExpression> = JSNewExpressionElementType()
    @JvmField
    val OBJECT_LITERAL_EXPRESSION: JSStubElementType<JSObjectLiteralExpressionStub, JSObjectLiteralExpression> = JSObjectLiteralExpressionElementType()
    @JvmField
    val ARRAY_LITERAL_EXPRESSION: JSStubElementType<JSArrayLiteralExpressionStub, JSArrayLiteralExpression> = JSArrayLiteralExpressionElementType()
    @JvmField
    val ASSIGNMENT_EXPRESSION: JSStubElementType<JSAssignmentExpressionStub, JSAssignmentExpression> = JSAssignmentExpressionElementType()
    @JvmField
    val RETURN_STATEMENT: JSStubElementType<JSReturnStatementStub, JSReturnStatement> = JSReturnStatementElementType()
    /**
     * The only field built with an explicit type argument; it fixes the PSI type to
     * JSDestructuringElement for this shared instance.
     */
    @JvmField
    val DESTRUCTURING_ELEMENT: JSDestructuringElementElementType<JSDestructuringElement> = JSDestructuringElementElementType<JSDestructuringElement>()
    /**
     * The stub type arguments for DESTRUCTURING_OBJECT and DESTRUCTURING_ARRAY are the
     * implementation classes themselves, not stub interfaces.
     */
    @JvmField
    val DESTRUCTURING_OBJECT: JSStubElementType<JSDestructuringObjectStubImpl, JSDestructuringObject> = JSDestructuringObjectElementType()
    @JvmField
    val DESTRUCTURING_ARRAY: JSStubElementType<JSDestructuringArrayStubImpl, JSDestructuringArray> = JSDestructuringArrayElementType()
    @JvmField
    val DESTRUCTURING_ARRAY_REST: JSStubElementType<JSDestructuringArrayRestStub, JSDestructuringArrayRestElement> = JSDestructuringArrayRestElementType()
    /**
     * DESTRUCTURING_PROPERTY and DESTRUCTURING_SHORTHANDED_PROPERTY have no dedicated stub class,
     * only the generic JSStubElement parameterized by their PSI type.
     */
    @JvmField
    val DESTRUCTURING_PROPERTY: JSStubElementType<JSStubElement<JSDestructuringProperty>, JSDestructuringProperty> = JSDestructuringPropertyElementType()
    @JvmField
    val DESTRUCTURING_SHORTHANDED_PROPERTY: JSStubElementType<JSStubElement<JSDestructuringShorthandedProperty>, JSDestructuringShorthandedProperty> = JSDestructuringShorthandedPropertyElementType()
    /**
     * The PSI type argument is JSSpreadExpressionImpl, an implementation class, rather than an
     * interface like most other fields.
     */
    @JvmField
    val SPREAD_EXPRESSION: JSStubElementType<JSSpreadExpressionStubImpl, JSSpreadExpressionImpl> = JSSpreadExpressionElementType()
    @JvmField
    val TYPE_AS_EXPRESSION: JSStubElementType<TypeScriptAsExpressionStub, TypeScriptAsExpression> = TypeScriptAsExpressionElementType()


    /**
     * Lets one contains check match both property forms. It must stay below both of its members,
     * because the companion initializes in declaration order. It is a TokenSet, not an element
     * type, so TypeMap has no entry for it.
     */
    @JvmField
    val DESTRUCTURING_PROPERTIES: TokenSet = TokenSet.create(DESTRUCTURING_PROPERTY, DESTRUCTURING_SHORTHANDED_PROPERTY)

    /**
     * Combines the JavaScript attribute list type with the ActionScript one, so one check covers
     * both languages. Reading ActionScriptStubElementTypes here initializes that class while this
     * companion is still initializing. Like the set above, it is not in TypeMap.
     */
    @JvmField
    val ATTRIBUTE_LISTS: TokenSet = TokenSet.create(ATTRIBUTE_LIST, ActionScriptStubElementTypes.ACTIONSCRIPT_ATTRIBUTE_LIST)
    /**
     * Declared below the TokenSets but still listed in TypeMap, under the key matching its field
     * name.
     */
    @JvmField
    val DESTRUCTURING_PARAMETER: JSDestructuringParameterElementType = JSDestructuringParameterElementType()

    /**
     * The embedded content types come in pairs per language: one with a plain prefix and one with
     * the same prefix preceded by MOD_. This entry and MOD_EMBEDDED_CONTENT are the two that pass
     * no language.
     */
    @JvmField
    val EMBEDDED_CONTENT: IElementType = JSEmbeddedContentElementType(null, "")
    /**
     * The TS_ and TSX_ entries use TypeScriptEmbeddedContentElementType, while the ES6_, FLOW_ and
     * language-less entries use JSEmbeddedContentElementType. The choice of class follows the
     * language argument.
     */
    @JvmField
    val TS_EMBEDDED_CONTENT: IElementType = TypeScriptEmbeddedContentElementType(JavaScriptSupportLoader.TYPESCRIPT, "TS_")
    @JvmField
    val TSX_EMBEDDED_CONTENT: IElementType = TypeScriptEmbeddedContentElementType(JavaScriptSupportLoader.TYPESCRIPT_JSX, "TSX_")
    /**
     * Same class as EMBEDDED_CONTENT but bound to the ECMAScript 6 language from
     * JavaScriptSupportLoader.
     */
    @JvmField
    val ES6_EMBEDDED_CONTENT: IElementType = JSEmbeddedContentElementType(JavaScriptSupportLoader.ECMA_SCRIPT_6, "ES6_")
    @JvmField
    val FLOW_EMBEDDED_CONTENT: IElementType = JSEmbeddedContentElementType(JavaScriptSupportLoader.FLOW_JS, "FLOW_")

    /**
     * Each MOD_ entry repeats the language and class of its plain counterpart above. Only the
     * prefix string differs, so the two are still separate instances, and checks against one do
     * not match the other.
     */
    @JvmField
    val MOD_EMBEDDED_CONTENT: IElementType = JSEmbeddedContentElementType(null, "MOD_")
    /**
     * Like TS_EMBEDDED_CONTENT, the TypeScript MOD_ entries use the TypeScript-specific class.
     */
    @JvmField
    val MOD_TS_EMBEDDED_CONTENT: IElementType = TypeScriptEmbeddedContentElementType(JavaScriptSupportLoader.TYPESCRIPT, "MOD_TS_")
    @JvmField
    val MOD_TSX_EMBEDDED_CONTENT: IElementType = TypeScriptEmbeddedContentElementType(JavaScriptSupportLoader.TYPESCRIPT_JSX, "MOD_TSX_")
    @JvmField
    val MOD_ES6_EMBEDDED_CONTENT: IElementType = JSEmbeddedContentElementType(JavaScriptSupportLoader.ECMA_SCRIPT_6, "MOD_ES6_")
    @JvmField
    val MOD_FLOW_EMBEDDED_CONTENT: IElementType = JSEmbeddedContentElementType(JavaScriptSupportLoader.FLOW_JS, "MOD_FLOW_")

    /**
     * Defined as an anonymous subclass, so there is no named class to reuse. The field is declared
     * as plain IElementType, so callers must cast it to reach its stub methods. Its stub and PSI
     * classes are the same ones that JSEmbeddedContentElementType works with.
     */
    @JvmField
    val EMBEDDED_EXPRESSION: IElementType = object : JSStubElementType<JSEmbeddedContentStub, JSEmbeddedContent>("EMBEDDED_EXPRESSION") {
      // Builds the PSI wrapper for an AST node of this type without inspecting the node. Every
      // node marked EMBEDDED_EXPRESSION becomes a JSEmbeddedContentImpl.
      override fun construct(node: ASTNode): PsiElement {
        return JSEmbeddedContentImpl(node)
      }

      // Reading is handed entirely to JSEmbeddedContentStubImpl's stream constructor, so this
      // override adds nothing of its own to the stream. Here parentStub is non-null, while
      // createStub accepts a null parent.
      override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>): JSEmbeddedContentStub {
        // This anonymous type is passed as the stub's element type, so a restored stub points
        // back to EMBEDDED_EXPRESSION and not to another embedded content type.
        return JSEmbeddedContentStubImpl(dataStream, parentStub, this)
      }

      // Builds the stub from existing PSI and passes this same instance, so stubs made from PSI
      // and stubs read back from a stream carry the same element type.
      override fun createStub(psi: JSEmbeddedContent, parentStub: StubElement<*>?): JSEmbeddedContentStub {
        return JSEmbeddedContentStubImpl(psi, parentStub, this)
      }
    }

    /**
     * Declared with its concrete class, unlike the IElementType-typed fields around it.
     */
    @JvmField
    val EMPTY_EXPRESSION: JSEmptyExpressionElementType = JSEmptyExpressionElementType()

    /**
     * The instance is created with JSStubElement<*> as its type argument, but the field's type is
     * star-projected. Callers cannot rely on a specific stub type without a cast.
     */
    @JvmField
    val FUNCTION_PROPERTY: JSFunctionPropertyElementType<*> = JSFunctionPropertyElementType<JSStubElement<*>>()

    /**
     * XML_JS_SCRIPT and XML_JS_GENERIC_ARG_SCRIPT are declared only as IElementType, so nothing
     * beyond that interface is visible through these fields.
     */
    @JvmField
    val XML_JS_SCRIPT: IElementType = JSEmbeddedExpressionElementType()

    @JvmField
    val XML_JS_GENERIC_ARG_SCRIPT: IElementType = JSTagGenericArgumentsElementType()

    /**
     * The only field typed with the platform IStubElementType rather than the JavaScript-specific
     * JSStubElementType.
     */
    @JvmField
    val XML_ATTRIBUTE: IStubElementType<*, *> = JSXmlAttributeElementType()
  }

  /**
   * A separate object, so the map is built only on first use. By then the companion has
   * initialized and all referenced fields hold their instances.
   */
  object TypeMap {
    /**
     * As an operator it supports indexing syntax. The lookup is exact and case-sensitive, and it
     * returns null for any name not in the map. For example, TypeMap["VARIABLE"] returns the
     * VARIABLE instance, while TypeMap["variable"] and TypeMap[""] return null. Being internal,
     * only this module can call it.
     */
    internal operator fun get(name: String): IElementType? {
      return MAP.get(name)
    }

    /**
     * mapOf with pairs yields a read-only map that keeps insertion order. If a key were listed
     * twice, the later pair would silently replace the earlier one. Each key is written out by
     * hand and equals its field name, so a new field needs its own line here before lookups can
     * find it. The two TokenSets are not element types and are left out.
     */
    private val MAP: Map<String, IElementType> = mapOf(
      "FUNCTION_DECLARATION" to FUNCTION_DECLARATION,
      "PARAMETER_LIST" to PARAMETER_LIST,
      "FORMAL_PARAMETER" to FORMAL_PARAMETER,
      "VARIABLE" to VARIABLE,
      "ATTRIBUTE" to ATTRIBUTE,
      "ATTRIBUTE_NAME_VALUE_PAIR" to ATTRIBUTE_NAME_VALUE_PAIR,
      "ATTRIBUTE_LIST" to ATTRIBUTE_LIST,
      "PACKAGE_STATEMENT" to PACKAGE_STATEMENT,
      "IMPORT_STATEMENT" to IMPORT_STATEMENT,
      "EXTENDS_LIST" to EXTENDS_LIST,
      "EXTENDS_LIST_MEMBER" to EXTENDS_LIST_MEMBER,
      "ES6_EXTENDS_LIST" to ES6_EXTENDS_LIST,
      "IMPLEMENTS_LIST" to IMPLEMENTS_LIST,
      "TYPESCRIPT_CLASS" to TYPESCRIPT_CLASS,
      "TYPESCRIPT_CLASS_EXPRESSION" to TYPESCRIPT_CLASS_EXPRESSION,
      "TYPESCRIPT_INTERFACE" to TYPESCRIPT_INTERFACE,
      "TYPESCRIPT_ENUM" to TYPESCRIPT_ENUM,
      "TYPESCRIPT_TYPE_ALIAS" to TYPESCRIPT_TYPE_ALIAS,
      "TYPESCRIPT_MODULE" to TYPESCRIPT_MODULE,
      "CALL_SIGNATURE" to CALL_SIGNATURE,
      "FUNCTION_SIGNATURE" to FUNCTION_SIGNATURE,
      "TYPESCRIPT_FUNCTION" to TYPESCRIPT_FUNCTION,
      "TYPESCRIPT_FUNCTION_EXPRESSION" to TYPESCRIPT_FUNCTION_EXPRESSION,
      "TYPESCRIPT_FUNCTION_PROPERTY" to TYPESCRIPT_FUNCTION_PROPERTY,
      "ES6_DECORATOR" to ES6_DECORATOR,
      "TYPESCRIPT_NEW_EXPRESSION" to TYPESCRIPT_NEW_EXPRESSION,
      "VAR_STATEMENT" to VAR_STATEMENT,
      "FUNCTION_EXPRESSION" to FUNCTION_EXPRESSION,
      "PROPERTY" to PROPERTY,
      "DEFINITION_EXPRESSION" to DEFINITION_EXPRESSION,
      "LITERAL_EXPRESSION" to LITERAL_EXPRESSION,
      "STRING_TEMPLATE_EXPRESSION" to STRING_TEMPLATE_EXPRESSION,
      "DOC_COMMENT" to DOC_COMMENT,
      "CALL_EXPRESSION" to CALL_EXPRESSION,
      "NEW_EXPRESSION" to NEW_EXPRESSION,
      "OBJECT_LITERAL_EXPRESSION" to OBJECT_LITERAL_EXPRESSION,
      "ARRAY_LITERAL_EXPRESSION" to ARRAY_LITERAL_EXPRESSION,
      "ASSIGNMENT_EXPRESSION" to ASSIGNMENT_EXPRESSION,
      "RETURN_STATEMENT" to RETURN_STATEMENT,
      "DESTRUCTURING_ELEMENT" to DESTRUCTURING_ELEMENT,
      "DESTRUCTURING_OBJECT" to DESTRUCTURING_OBJECT,
      "DESTRUCTURING_ARRAY" to DESTRUCTURING_ARRAY,
      "DESTRUCTURING_ARRAY_REST" to DESTRUCTURING_ARRAY_REST,
      "DESTRUCTURING_PROPERTY" to DESTRUCTURING_PROPERTY,
      "DESTRUCTURING_SHORTHANDED_PROPERTY" to DESTRUCTURING_SHORTHANDED_PROPERTY,
      "SPREAD_EXPRESSION" to SPREAD_EXPRESSION,
      "TYPE_AS_EXPRESSION" to TYPE_AS_EXPRESSION,
      "DESTRUCTURING_PARAMETER" to DESTRUCTURING_PARAMETER,
      "EMBEDDED_CONTENT" to EMBEDDED_CONTENT,
      "TS_EMBEDDED_CONTENT" to TS_EMBEDDED_CONTENT,
      "TSX_EMBEDDED_CONTENT" to TSX_EMBEDDED_CONTENT,
      "ES6_EMBEDDED_CONTENT" to ES6_EMBEDDED_CONTENT,
      "FLOW_EMBEDDED_CONTENT" to FLOW_EMBEDDED_CONTENT,
      "MOD_EMBEDDED_CONTENT" to MOD_EMBEDDED_CONTENT,
      "MOD_TS_EMBEDDED_CONTENT" to MOD_TS_EMBEDDED_CONTENT,
      "MOD_TSX_EMBEDDED_CONTENT" to MOD_TSX_EMBEDDED_CONTENT,
      "MOD_ES6_EMBEDDED_CONTENT" to MOD_ES6_EMBEDDED_CONTENT,
      "MOD_FLOW_EMBEDDED_CONTENT" to MOD_FLOW_EMBEDDED_CONTENT,
      "EMBEDDED_EXPRESSION" to EMBEDDED_EXPRESSION,
      "EMPTY_EXPRESSION" to EMPTY_EXPRESSION,
      "FUNCTION_PROPERTY" to FUNCTION_PROPERTY,
      "XML_JS_SCRIPT" to XML_JS_SCRIPT,
      "XML_JS_GENERIC_ARG_SCRIPT" to XML_JS_GENERIC_ARG_SCRIPT,
      "XML_ATTRIBUTE" to XML_ATTRIBUTE,
    )
  }
}
