/*
 * Declares one composite element type per TypeScript construct. Each is built by
 * JSCompositeElementType.build from a debug name and a constructor reference to the PSI class for
 * nodes of that kind. Several kinds share the generic TypeScriptTypeImpl, so for them the element
 * type, not the PSI class, tells the construct apart. TYPESCRIPT_TYPES collects the
 * type-expression kinds into one TokenSet for membership checks.
 */
package com.intellij.lang.typescript

import com.intellij.lang.javascript.JSCompositeElementType
import com.intellij.lang.javascript.psi.ecma6.impl.*
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

/**
 * The node types of TypeScript types and of the other TypeScript-only syntax.
 */
interface TypeScriptElementTypes {
  companion object {
    @JvmField val SINGLE_TYPE: IElementType = JSCompositeElementType.build("SINGLE_TYPE", ::TypeScriptSingleTypeImpl)
    /**
     * ARRAY_TYPE, TUPLE_TYPE and the other kinds built with TypeScriptTypeImpl get the same PSI
     * class, so code that must tell them apart has to check the node's element type.
     */
    @JvmField val ARRAY_TYPE: IElementType = JSCompositeElementType.build("ARRAY_TYPE", ::TypeScriptTypeImpl)
    /**
     * Union and intersection share one element type, so the node type alone does not say which
     * operator joins the members.
     */
    @JvmField val UNION_OR_INTERSECTION_TYPE: IElementType = JSCompositeElementType.build("UNION_OR_INTERSECTION_TYPE", ::TypeScriptTypeImpl)
    @JvmField val FUNCTION_TYPE: IElementType = JSCompositeElementType.build("FUNCTION_TYPE", ::TypeScriptFunctionTypeImpl)
    @JvmField val OBJECT_TYPE: IElementType = JSCompositeElementType.build("OBJECT_TYPE", ::TypeScriptObjectTypeImpl)
    @JvmField val TUPLE_TYPE: IElementType = JSCompositeElementType.build("TUPLE_TYPE", ::TypeScriptTypeImpl)
    @JvmField val PARENTHESIZED_TYPE: IElementType = JSCompositeElementType.build("PARENTHESIZED_TYPE", ::TypeScriptTypeImpl)
    @JvmField val TYPEOF_TYPE: IElementType = JSCompositeElementType.build("TYPEOF_TYPE", ::TypeScriptTypeImpl)
    @JvmField val TYPE_OPERATOR: IElementType = JSCompositeElementType.build("TYPE_OPERATOR", ::TypeScriptTypeImpl)
    @JvmField val INDEXED_ACCESS_TYPE: IElementType = JSCompositeElementType.build("INDEXED_ACCESS_TYPE", ::TypeScriptIndexedAccessTypeImpl)
    @JvmField val CONDITIONAL_TYPE: IElementType = JSCompositeElementType.build("CONDITIONAL_TYPE", ::TypeScriptTypeImpl)
    @JvmField val INFER_TYPE: IElementType = JSCompositeElementType.build("INFER_TYPE", ::TypeScriptInferTypeImpl)
    @JvmField val MAPPED_TYPE: IElementType = JSCompositeElementType.build("MAPPED_TYPE", ::TypeScriptMappedTypeImpl)
    @JvmField val LITERAL_TYPE: IElementType = JSCompositeElementType.build("LITERAL_TYPE", ::TypeScriptLiteralTypeImpl)
    @JvmField val TEMPLATE_LITERAL_TYPE: IElementType = JSCompositeElementType.build("TEMPLATE_LITERAL_TYPE", ::TypeScriptTypeImpl)
    @JvmField val IMPORT_TYPE: IElementType = JSCompositeElementType.build("IMPORT_TYPE", ::TypeScriptTypeImpl)
    @JvmField val TYPE_PREDICATE: IElementType = JSCompositeElementType.build("TYPE_PREDICATE", ::TypeScriptTypeImpl)

    /**
     * The kinds from here on are parts of declarations and signatures, not type expressions, and
     * are left out of TYPESCRIPT_TYPES.
     */
    @JvmField val TYPE_ARGUMENT_LIST: IElementType = JSCompositeElementType.build("TYPE_ARGUMENT_LIST", ::TypeScriptTypeArgumentListImpl)
    @JvmField val TYPE_PARAMETER_LIST: IElementType = JSCompositeElementType.build("TYPE_PARAMETER_LIST", ::TypeScriptTypeParameterListImpl)
    @JvmField val TYPE_PARAMETER: IElementType = JSCompositeElementType.build("TYPE_PARAMETER", ::TypeScriptTypeParameterImpl)
    @JvmField val MAPPED_TYPE_PARAMETER: IElementType = JSCompositeElementType.build("MAPPED_TYPE_PARAMETER", ::TypeScriptMappedTypeParameterImpl)
    @JvmField val PROPERTY_SIGNATURE: IElementType = JSCompositeElementType.build("PROPERTY_SIGNATURE", ::TypeScriptPropertySignatureImpl)
    @JvmField val INDEX_SIGNATURE: IElementType = JSCompositeElementType.build("INDEX_SIGNATURE", ::TypeScriptIndexSignatureImpl)
    /**
     * The debug name carries a TYPESCRIPT_ prefix that the field name lacks, unlike the other
     * kinds here.
     */
    @JvmField val IMPORT_STATEMENT: IElementType = JSCompositeElementType.build("TYPESCRIPT_IMPORT_STATEMENT", ::TypeScriptImportStatementImpl)
    @JvmField val EXTERNAL_MODULE_REFERENCE: IElementType = JSCompositeElementType.build("EXTERNAL_MODULE_REFERENCE", ::TypeScriptExternalModuleReferenceImpl)

    /**
     * Holds the seventeen kinds from SINGLE_TYPE to TYPE_PREDICATE. A new type-expression kind
     * must be added here too, or membership checks against this set will miss it.
     */
    @JvmField val TYPESCRIPT_TYPES: TokenSet = TokenSet.create(
      SINGLE_TYPE, ARRAY_TYPE, UNION_OR_INTERSECTION_TYPE, FUNCTION_TYPE, OBJECT_TYPE, TUPLE_TYPE, PARENTHESIZED_TYPE, TYPEOF_TYPE,
      TYPE_OPERATOR, INDEXED_ACCESS_TYPE, CONDITIONAL_TYPE, INFER_TYPE, MAPPED_TYPE, LITERAL_TYPE, TEMPLATE_LITERAL_TYPE, IMPORT_TYPE,
      TYPE_PREDICATE)
  }
}
