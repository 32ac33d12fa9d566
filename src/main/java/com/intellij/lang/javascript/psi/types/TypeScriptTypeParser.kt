/*
 * Turns TypeScript type syntax trees into type objects. buildType dispatches on the node's element
 * type and builds each kind from the jsType of its child TypeScriptType nodes. A return null
 * inside the inline lambdas leaves the whole function, so one needed child type that cannot be
 * built makes the result null. buildSignatureType serves function declarations, function types,
 * and method and call signatures alike. buildMember turns members of object types, interfaces and
 * classes into record members for both buildType and buildTypeFromClass. typeAfter finds the type
 * child following a token, which is how annotations, constraints, defaults and return types are
 * located.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSParameter
import com.intellij.lang.javascript.psi.JSParameterList
import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator
import com.intellij.lang.javascript.psi.types.primitives.*
import com.intellij.lang.javascript.psi.types.recordImpl.CallSignatureImpl
import com.intellij.lang.javascript.psi.types.recordImpl.IndexSignatureImpl
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureImpl
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericDeclarationTypeImpl
import com.intellij.lang.typescript.TypeScriptElementTypes
import com.intellij.openapi.util.NotNullLazyValue
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

/**
 * Types as they are written in TypeScript code.
 */
object TypeScriptTypeParser {
  /**
   * Maps keyword names to builders that take the source; a name found here becomes that type
   * instead of a JSTypeImpl. unknown ignores the source and returns the shared TS_INSTANCE, and
   * this becomes a this type with no base type.
   */
  private val KEYWORD_TYPES: Map<String, (JSTypeSource) -> JSType> = mapOf(
    "any" to JSAnyType::get, "unknown" to { _ -> JSUnknownType.TS_INSTANCE }, "string" to ::JSStringType, "number" to ::JSNumberType,
    "boolean" to ::JSBooleanType, "bigint" to ::JSBigIntType, "symbol" to ::JSSymbolType, "void" to ::JSVoidType,
    "undefined" to ::JSUndefinedType, "null" to ::JSNullType, "never" to ::JSNeverType,
    "object" to { TypeScriptObjectJSTypeImpl(it, JSTypeContext.INSTANCE) }, "this" to { TypeScriptGenericThisTypeImpl(it, null) })

  /** The type of a function as declared; a type not written is not known. */
  @JvmStatic
  fun buildFunctionType(function: TypeScriptFunction): JSFunctionType = buildSignatureType(function)

  /**
   * The signature's source is explicitly declared, and every parameter is flagged as explicitly
   * declared too.
   */
  private fun buildSignatureType(function: PsiElement): JSFunctionType {
    val source = JSTypeSourceFactory.createTypeSource(function, true)
    val parameters = function.children.filterIsInstance<JSParameterList>().firstOrNull()?.children.orEmpty().filterIsInstance<JSParameter>().map {
      val type = typeAfter(it, null)?.jsType
      // A parameter without a name gets "". A typed rest parameter such as ...xs: number[] holds
      // JSRestTypeImpl(number[]) with the array type's own source. An untyped parameter holds
      // null.
      JSParameterTypeDecoratorImpl(it.name ?: "", if (it.isRest && type != null) JSRestTypeImpl(type, type.source) else type, it.isOptional, it.isRest, true)
    }
    val typeParameters = function.node.findChildByType(TypeScriptElementTypes.TYPE_PARAMETER_LIST)?.psi?.children.orEmpty()
      .filterIsInstance<TypeScriptTypeParameter>().map {
        // For <T extends U = V>, the type after extends is the constraint U and the type after =
        // is the default V, each wrapped as a constant lazy value. A missing keyword gives null.
        TypeScriptGenericDeclarationTypeImpl(it.genericId, typeAfter(it, JSTokenTypes.EXTENDS_KEYWORD)?.jsType?.let(NotNullLazyValue<JSType>::createConstantValue),
                                             typeAfter(it, JSTokenTypes.EQ)?.jsType?.let(NotNullLazyValue<JSType>::createConstantValue), source, it.isConst)
      }
    // The return type is the first type node found among the function's direct children.
    val returnType = typeAfter(function, null)?.jsType
    // Without type parameters the plain function type is used. This path never sets a this type.
    return if (typeParameters.isEmpty()) JSFunctionTypeImpl(source, parameters, returnType)
    else TypeScriptJSFunctionTypeImpl(source, typeParameters, parameters, null, returnType)
  }

  /**
   * Keyword and named types with their type arguments, literal, array, tuple, union and intersection, function and
   * object types, keyof, readonly and indexed access; null for the other kinds.
   */
  @JvmStatic
  fun buildType(type: TypeScriptType): JSType? {
    val source = JSTypeSourceFactory.createTypeSource(type, true)
    val types = type.children.filterIsInstance<TypeScriptType>()
    return when (type.node.elementType) {
      TypeScriptElementTypes.SINGLE_TYPE -> {
        // the reference, or a keyword such as void
        val name = type.node.firstChildNode?.text ?: return null
        // Map<string, number> gives JSGenericTypeImpl over JSTypeImpl("Map") with [string,
        // number]. A name that is no keyword becomes a JSTypeImpl with no declarations.
        val arguments = type.node.findChildByType(TypeScriptElementTypes.TYPE_ARGUMENT_LIST)?.psi?.children.orEmpty()
          .filterIsInstance<TypeScriptType>().map { it.jsType ?: return null }
        val named = KEYWORD_TYPES[name]?.invoke(source) ?: JSTypeImpl(name, source, emptySet())
        if (arguments.isEmpty()) named else JSGenericTypeImpl(source, named, arguments)
      }
      // The literal is the last child, and a MINUS token among the children marks it negative, as
      // in -1.
      TypeScriptElementTypes.LITERAL_TYPE ->
        JSTypeEvaluator.getLiteralType(type.node.lastChildNode ?: return null, type.node.findChildByType(JSTokenTypes.MINUS) != null, source, false)
      // string[] becomes Array<string>, which JSGenericTypeImpl writes back as string[].
      TypeScriptElementTypes.ARRAY_TYPE -> types.firstOrNull()?.jsType?.let { JSGenericTypeImpl(source, JSTypeImpl("Array", source, emptySet()), listOf(it)) }
      TypeScriptElementTypes.TUPLE_TYPE -> JSTupleTypeImpl(source, types.map { it.jsType ?: return null })
      TypeScriptElementTypes.PARENTHESIZED_TYPE -> types.firstOrNull()?.jsType
      TypeScriptElementTypes.UNION_OR_INTERSECTION_TYPE -> {
        // & binds tighter than |: the types between the |s are intersections
        val groups = mutableListOf(mutableListOf<JSType>())
        // Each | starts a new group, while & operands simply stay in the current group. So A & B |
        // C gives the groups [A, B] and [C], which become the union of intersection(A, B) and C.
        for (child in type.node.getChildren(null)) {
          if (child.elementType == JSTokenTypes.OR) groups.add(mutableListOf())
          (child.psi as? TypeScriptType)?.let { groups.last().add(it.jsType ?: return null) }
        }
        // Empty groups, such as one from a leading |, are dropped, and one-type groups are not
        // wrapped. A single remaining member is returned without a union around it.
        val members = groups.filter { it.isNotEmpty() }.map { if (it.size == 1) it[0] else JSIntersectionTypeImpl(source, it) }
        if (members.size == 1) members[0] else JSUnionTypeImpl(source, members)
      }
      TypeScriptElementTypes.FUNCTION_TYPE -> buildSignatureType(type)
      // Only readonly and keyof are handled: keyof T becomes a keyof type over T, and any other
      // operator gives null.
      TypeScriptElementTypes.TYPE_OPERATOR ->
        // readonly X is taken as X
        if (type.node.findChildByType(JSTokenTypes.READONLY_KEYWORD) != null) types.firstOrNull()?.jsType
        else if (type.node.findChildByType(JSTokenTypes.KEYOF_KEYWORD) == null) null
        else types.firstOrNull()?.jsType?.let { TypeScriptTypeOperatorJSTypeImplNoSubstitute(it, source) }
      // T[K] needs both the object type and the index type to build; otherwise the result is null.
      TypeScriptElementTypes.INDEXED_ACCESS_TYPE -> {
        val objectType = types.getOrNull(0)?.jsType
        val indexType = types.getOrNull(1)?.jsType
        if (objectType != null && indexType != null) TypeScriptIndexedAccessJSTypeImplNoSubstitute(objectType, indexType, source) else null
      }
      TypeScriptElementTypes.OBJECT_TYPE -> JSSimpleRecordTypeImpl(source, type.children.mapNotNull { buildMember(it) })
      else -> null
    }
  }

  /**
   * Gives null for members that are not instance members, for kinds it does not handle, and for a
   * nameless property, method or field.
   */
  private fun buildMember(member: PsiElement): JSRecordType.TypeMember? {
    val memberSource = JSRecordMemberSourceFactory.SingleMemberSource(member)
    // a class member's modifiers are in its attribute list; static and private ones are no members of the instances
    val modifiers = member.children.firstOrNull { it is JSAttributeList }?.node ?: member.node
    if (modifiers.findChildByType(NOT_INSTANCE_MEMBERS) != null) return null
    // readonly is looked up among the same modifiers and passed to every kind of member except
    // call signatures.
    val readonly = modifiers.findChildByType(JSTokenTypes.READONLY_KEYWORD) != null
    return when (member) {
      is TypeScriptPropertySignature -> PropertySignatureImpl(member.name ?: return null, typeAfter(member, null)?.jsType,
                                                              member.node.findChildByType(JSTokenTypes.QUEST) != null, readonly, memberSource)
      is TypeScriptFunctionSignature -> PropertySignatureImpl(member.name ?: return null, buildSignatureType(member),
                                                              member.node.findChildByType(JSTokenTypes.QUEST) != null, readonly, memberSource)
      is TypeScriptCallSignature -> CallSignatureImpl(member.node.findChildByType(JSTokenTypes.NEW_KEYWORD) != null, buildSignatureType(member))
      is TypeScriptIndexSignature -> IndexSignatureImpl(typeAfter(member, null)?.jsType, typeAfter(member, JSTokenTypes.RBRACKET)?.jsType, memberSource, readonly)
      // a class's field and method; its constructor and accessors are left out
      is ES6FieldStatementImpl -> member.children.firstNotNullOfOrNull { it as? JSVariable }?.let {
        // The member source is the variable, not the field statement, and optionality comes from a
        // ? on the variable.
        PropertySignatureImpl(it.name ?: return null, typeAfter(it, null)?.jsType, it.node.findChildByType(JSTokenTypes.QUEST) != null, readonly,
                              JSRecordMemberSourceFactory.SingleMemberSource(it))
      }
      is TypeScriptFunction -> if (member.name == "constructor" || member.node.findChildByType(ACCESSORS) != null) null
                               else PropertySignatureImpl(member.name ?: return null, buildSignatureType(member), false, readonly, memberSource)
      else -> null
    }
  }

  /**
   * Matched against the modifier node picked in buildMember: static or private marks a member as
   * not belonging to instances, and get or set marks an accessor.
   */
  private val NOT_INSTANCE_MEMBERS = TokenSet.create(JSTokenTypes.STATIC_KEYWORD, JSTokenTypes.PRIVATE_KEYWORD)
  private val ACCESSORS = TokenSet.create(JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD)

  /** The type of the members of an interface or a class, or of the object type an alias stands for. */
  @JvmStatic
  fun buildTypeFromClass(jsClass: JSClass, staticMembers: Boolean, withInherited: Boolean): JSRecordType =
    JSSimpleRecordTypeImpl(JSTypeSourceFactory.createTypeSource(jsClass, true),
                           ((jsClass as? TypeScriptTypeAlias)?.typeDeclaration ?: jsClass).children.mapNotNull { buildMember(it) })

  /**
   * The first type among the children of element after the token, or after none; null when there is no such token.
   */
  @JvmStatic
  fun typeAfter(element: PsiElement?, token: IElementType?): TypeScriptType? {
    // With no token the scan starts at the first child. With a token it starts just after the
    // first such token and moves forward through the siblings without searching deeper, so for T =
    // V, typeAfter with EQ finds V.
    val start = element?.node?.let { if (token == null) it.firstChildNode else it.findChildByType(token)?.treeNext }
    return generateSequence(start) { it.treeNext }.firstNotNullOfOrNull { it.psi as? TypeScriptType }
  }
}
