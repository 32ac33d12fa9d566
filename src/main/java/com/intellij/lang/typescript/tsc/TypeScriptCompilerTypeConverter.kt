/*
 * Converts TypeScript compiler type objects into IDE JSType values and maps compiler declarations
 * back to PSI elements. toJSType(Type) picks a branch by the type's exact flags value. Most
 * branches attach a JSTypeSource built from the first declaration of the type's symbol, which
 * findPsiElement resolves to PSI. Type parameters, index, indexed-access and template-literal
 * types call toJSType on their parts, while object, union, intersection and conditional types are
 * handed to wrapper classes together with the project. toJSType(Signature) combines both paths to
 * build function types, and findPsiElement must be called under a read lock.
 */
package com.intellij.lang.typescript.tsc

import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSFieldVariable
import com.intellij.lang.javascript.psi.JSParameter
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSTypeContext
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.psi.types.JSUniqueSymbolTypeImpl
import com.intellij.lang.javascript.psi.types.JSUnknownType
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl
import com.intellij.lang.javascript.psi.types.TypeScriptIndexedAccessJSTypeImplNoSubstitute
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl
import com.intellij.lang.javascript.psi.types.TypeScriptObjectJSTypeImpl
import com.intellij.lang.javascript.psi.types.TypeScriptTemplateLiteralJSTypeImpl
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOperatorJSTypeImplNoSubstitute
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptEnumNumberLiteralType
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptEnumStringLiteralType
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericDeclarationTypeImpl
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl
import com.intellij.lang.javascript.service.DocumentOffsetsManager
import com.intellij.lang.typescript.tsc.gen.ConditionalType
import com.intellij.lang.typescript.tsc.gen.Declaration
import com.intellij.lang.typescript.tsc.gen.IndexType
import com.intellij.lang.typescript.tsc.gen.IndexedAccessType
import com.intellij.lang.typescript.tsc.gen.IntersectionType
import com.intellij.lang.typescript.tsc.gen.IntrinsicType
import com.intellij.lang.typescript.tsc.gen.LiteralType
import com.intellij.lang.typescript.tsc.gen.Node
import com.intellij.lang.typescript.tsc.gen.NodeObjectProperty
import com.intellij.lang.typescript.tsc.gen.NumberLiteralType
import com.intellij.lang.typescript.tsc.gen.ObjectType
import com.intellij.lang.typescript.tsc.gen.PseudoBigInt
import com.intellij.lang.typescript.tsc.gen.Signature
import com.intellij.lang.typescript.tsc.gen.SourceFile
import com.intellij.lang.typescript.tsc.gen.StringLiteralType
import com.intellij.lang.typescript.tsc.gen.SubstitutionType
import com.intellij.lang.typescript.tsc.gen.TemplateLiteralType
import com.intellij.lang.typescript.tsc.gen.TscObject
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.lang.typescript.tsc.gen.TypeBase
import com.intellij.lang.typescript.tsc.gen.TypeFlagsValues as TypeFlags
import com.intellij.lang.typescript.tsc.gen.TypeObjectProperty
import com.intellij.lang.typescript.tsc.gen.TypeParameter
import com.intellij.lang.typescript.tsc.gen.UnionType
import com.intellij.lang.typescript.tsc.gen.asFreshableIntrinsicType
import com.intellij.lang.typescript.tsc.gen.getIdeTypeCheckerContext
import com.intellij.lang.typescript.tsc.gen.intersects
import com.intellij.lang.typescript.tsc.types.JSGenericTypeImplNoSubstitute
import com.intellij.lang.typescript.tsc.types.TypeScriptCompilerConditionalTypeImpl
import com.intellij.lang.typescript.tsc.types.TypeScriptCompilerIntersectionType
import com.intellij.lang.typescript.tsc.types.TypeScriptCompilerObjectTypeImpl
import com.intellij.lang.typescript.tsc.types.TypeScriptCompilerSymbolType
import com.intellij.lang.typescript.tsc.types.TypeScriptCompilerUnionType
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.util.AstLoadingFilter
import com.intellij.util.ThrowableRunnable
import com.intellij.util.concurrency.annotations.RequiresReadLock

import java.math.BigInteger

/**
 * Project-level service; the only state it keeps is the project, which is used to reach PSI,
 * document and offset services.
 */
@Service(Service.Level.PROJECT)
internal class TypeScriptCompilerTypeConverter(private val project: Project) {
  /**
   * Uses only the first declaration of the symbol. When there is no symbol or declaration, or no
   * PSI element is found for it, this falls back to the empty explicitly-declared source, so
   * callers always get a non-null source.
   */
  private fun buildJSTypeSource(tscType: Type): JSTypeSource {
    val declaration = tscType.symbol?.declarations?.getOrNull(0)
    if (declaration != null) {
      val psiElement = findPsiElement(declaration)
      if (psiElement != null) {
        return JSTypeSourceFactory.createTypeSource(psiElement, true)
      }
    }
    return JSTypeSource.EMPTY_TS_EXPLICITLY_DECLARED
  }

  /**
   * Matches the whole flags value exactly rather than testing single bits, so a flag combination
   * not listed below falls to the else branch, logs an error and yields null. Null is also
   * returned whenever a required part cannot be converted.
   */
  fun toJSType(tscType: Type): JSType? {
    // True only for a literal type whose freshType points back to itself. Because of the &&
    // short-circuit, the LiteralType cast runs only when a literal flag is set.
    var isFreshLiteralType = tscType.flags.intersects(TypeFlags.literal) && (tscType as LiteralType).freshType == tscType
    return when (tscType.flags) {
      TypeFlags.any -> JSAnyType.get(buildJSTypeSource(tscType))
      TypeFlags.unknown -> JSUnknownType.TS_INSTANCE
      TypeFlags.string -> JSNamedTypeFactory.createStringPrimitiveType(buildJSTypeSource(tscType))
      TypeFlags.number -> JSNamedTypeFactory.createNumberPrimitiveType(buildJSTypeSource(tscType))
      // Both the plain boolean flag and boolean combined with union map to the primitive boolean
      // type.
      TypeFlags.boolean, TypeFlags.boolean or TypeFlags.union -> JSNamedTypeFactory.createBooleanPrimitiveType(buildJSTypeSource(tscType))
      // For an enum field with a constant value, its expanded type is returned directly from the
      // function. For an enum declaration, the provided namespace is built. Any other source
      // element gives null.
      TypeFlags.enum -> {
        val sourceElement = buildJSTypeSource(tscType).sourceElement
        if (sourceElement is TypeScriptEnumField) {
          sourceElement.constantValue?.getExpandedJSType(null)?.let { return it }
        }
        (sourceElement as? TypeScriptEnum)?.let { JSNamedTypeFactory.buildProvidedNamespace(it, true) }
      }
      TypeFlags.bigInt -> JSNamedTypeFactory.createBigIntPrimitiveType(buildJSTypeSource(tscType))
      TypeFlags.stringLiteral -> {
        JSStringLiteralTypeImpl((tscType as StringLiteralType).value, isFreshLiteralType, buildJSTypeSource(tscType))
      }
      // Enum string literals need both the enum's qualified name and the field name; if either is
      // missing, the whole conversion returns null.
      TypeFlags.stringLiteral or TypeFlags.enumLiteral -> {
        val (enumName, fieldName) = getEnumAndFieldNames(tscType) ?: return null
        TypeScriptEnumStringLiteralType((tscType as StringLiteralType).value, enumName, fieldName, buildJSTypeSource(tscType))
      }
      // Plain and enum number literals share this branch; the exact flags are checked again below
      // to pick the result class.
      TypeFlags.numberLiteral, TypeFlags.numberLiteral or TypeFlags.enumLiteral -> {
        val value = (tscType as NumberLiteralType).value
        // The compiler value may arrive as an Int or a Double. The integer text is kept only for
        // Int, so 3 becomes 3.0 with text "3", while 1.5 stays 1.5 with no text. Any other runtime
        // class fails the Double cast.
        val doubleValue = if (value is Int) value.toDouble() else value as Double
        val valueAsString = (value as? Int)?.toString()
        if (tscType.flags == TypeFlags.numberLiteral or TypeFlags.enumLiteral) {
          val (enumName, fieldName) = getEnumAndFieldNames(tscType) ?: return null
          TypeScriptEnumNumberLiteralType(doubleValue, enumName,
                                          fieldName, buildJSTypeSource(tscType), valueAsString)
        }
        else {
          JSNumberLiteralTypeImpl(doubleValue, isFreshLiteralType, buildJSTypeSource(tscType), valueAsString)
        }
      }
      // The compiler stores a bigint as a base-10 magnitude string plus a sign flag, so
      // base10Value "42" with negative set becomes -42 and the text "-42". A non-numeric string
      // makes the BigInteger constructor throw.
      TypeFlags.bigIntLiteral -> {
        val valueAsBigInt = (tscType as LiteralType).value as PseudoBigInt
        var bigIntValue = BigInteger(valueAsBigInt.base10Value)
        if (valueAsBigInt.negative) {
          bigIntValue = bigIntValue.negate()
        }
        JSBigIntLiteralTypeImpl(bigIntValue, isFreshLiteralType, buildJSTypeSource(tscType),
                                (bigIntValue.toString(10)))
      }
      TypeFlags.booleanLiteral, (TypeFlags.booleanLiteral or TypeFlags.enumLiteral) -> {
        // The intrinsic name is parsed with Kotlin's toBoolean, which gives true only for "true"
        // (ignoring case) and false for anything else.
        val freshableIntrinsicType = tscType.asFreshableIntrinsicType()
        JSBooleanLiteralTypeImpl(freshableIntrinsicType.intrinsicName.toBoolean(), isFreshLiteralType, buildJSTypeSource(tscType))
      }
      TypeFlags.ESSymbol -> JSNamedTypeFactory.createSymbolPrimitiveType(buildJSTypeSource(tscType))
      TypeFlags.void -> JSNamedTypeFactory.createVoidType(buildJSTypeSource(tscType))
      TypeFlags.undefined -> JSNamedTypeFactory.createUndefinedType(buildJSTypeSource(tscType))
      TypeFlags.`null` -> JSNamedTypeFactory.createNullType(buildJSTypeSource(tscType))
      TypeFlags.never -> JSNamedTypeFactory.createNeverType(buildJSTypeSource(tscType))
      TypeFlags.uniqueESSymbol -> JSUniqueSymbolTypeImpl(buildJSTypeSource(tscType), JSTypeContext.INSTANCE, false)
      // The constraint is converted first because both the this-type and the ordinary-parameter
      // cases carry it.
      TypeFlags.typeParameter -> {
        val impl: JSTypeBaseImpl?
        val constraintType = (tscType as TypeParameter).constraint?.let { toJSType(it) }
        val typeSource = buildJSTypeSource(tscType)
        // For a polymorphic this type, a generic wrapper is built only when the constraint is a
        // compiler object type with a symbol, a base type and a non-empty list of type arguments
        // that all convert. In every other case a plain generic this type over the constraint is
        // used.
        if (tscType.isThisType == true) {
          var genericTypeWithThis: JSGenericTypeImpl? = null
          if (constraintType is TypeScriptCompilerObjectTypeImpl) {
            val (symbol, tscTypeArguments) = constraintType.getSymbolAndTypeArguments()
            // Becomes null if any single argument fails to convert, which makes the code fall
            // through to the plain this type.
            val typeArguments = tscTypeArguments.map { toJSType(it) }.let { if (it.all { i -> i != null }) it else null }
            if (symbol != null && typeArguments != null && typeArguments.isNotEmpty()) {
              val baseType = constraintType.buildBaseType(symbol)
              if (baseType != null) {
                genericTypeWithThis = JSGenericTypeImplNoSubstitute(
                  typeSource,
                  TypeScriptGenericThisTypeImpl(constraintType.source, baseType),
                  typeArguments,
                  project,
                  tscType
                )
              }
            }
          }
          impl = genericTypeWithThis ?: TypeScriptGenericThisTypeImpl(typeSource, constraintType)
        }
        else {
          // For an ordinary type parameter this is null unless the source element, or its parent,
          // is a generic or mapped type parameter.
          impl = getTypeFromGenericParameter(typeSource.sourceElement, constraintType)
        }
        impl
      }
      TypeFlags.`object` -> {
        TypeScriptCompilerObjectTypeImpl((tscType as ObjectType), project)
      }
      TypeFlags.union, TypeFlags.union or TypeFlags.enumLiteral ->
        TypeScriptCompilerUnionType((tscType as UnionType), project, buildJSTypeSource(tscType))
      TypeFlags.intersection ->
        TypeScriptCompilerIntersectionType((tscType as IntersectionType), project, buildJSTypeSource(tscType))
      // The operand is converted first; if it fails, the operator type is null.
      TypeFlags.index -> toJSType((tscType as IndexType).type)?.let {
        TypeScriptTypeOperatorJSTypeImplNoSubstitute(it, buildJSTypeSource(tscType))
      }
      TypeFlags.indexedAccess -> {
        // Both the object side and the index side must convert, otherwise the result is null.
        val objectType = (tscType as IndexedAccessType).objectType?.let { toJSType(it) }
        val indexType = tscType.indexType?.let { toJSType(it) }
        if (objectType != null && indexType != null) TypeScriptIndexedAccessJSTypeImplNoSubstitute(
          objectType,
          indexType,
          buildJSTypeSource(tscType)
        )
        else null
      }
      TypeFlags.conditional -> TypeScriptCompilerConditionalTypeImpl((tscType as ConditionalType), project, buildJSTypeSource(tscType))
      TypeFlags.substitution -> {
        // Only the base type's first declaration is used, and the resulting generic parameter
        // carries no constraint.
        val baseTypePsi = (tscType as SubstitutionType).baseType.symbol?.declarations?.firstOrNull()?.let { findPsiElement(it) }
        getTypeFromGenericParameter(baseTypePsi, null)
      }
      TypeFlags.nonPrimitive -> {
        // Only the intrinsic named "object" is converted; any other non-primitive intrinsic yields
        // null.
        if ((tscType as IntrinsicType).intrinsicName == "object")
          TypeScriptObjectJSTypeImpl(buildJSTypeSource(tscType), JSTypeContext.INSTANCE)
        else null
      }
      TypeFlags.templateLiteral -> {
        val texts = (tscType as TemplateLiteralType).texts
        // Texts and span types must line up, so a span that fails to convert leaves the whole type
        // unconverted.
        val types = tscType.types.map { toJSType(it) ?: return null }
        TypeScriptTemplateLiteralJSTypeImpl.createType(texts, types, false, buildJSTypeSource(tscType))
      }
      TypeFlags.stringMapping -> {
        //TODO support of StringMappingType
        null
      }
      else -> {
        // Reached for any flags value not matched above; the error is logged and null is returned
        // instead of throwing.
        Logger.getInstance(TypeScriptCompilerTypeConverter::class.java).error("Unknown TypeScript compiler type with flags ${tscType.flags}")
        null
      }
    }
  }

  /**
   * Checks the given element first and then its parent, because a declaration may resolve either
   * to the parameter itself or to a child inside it. The const modifier is read only from
   * TypeScriptTypeParameter, so mapped-type parameters always get false. The result is null when
   * the declaration is null or neither element matches.
   */
  private fun getTypeFromGenericParameter(declaration: PsiElement?,
                                          constraintType: JSType?) =
    sequenceOf(declaration, declaration?.parent)
      .filterIsInstance<TypeScriptGenericOrMappedTypeParameter>().firstOrNull()
      ?.let<TypeScriptGenericOrMappedTypeParameter, TypeScriptGenericParameterImpl> { typeParameter ->
        TypeScriptGenericParameterImpl(
          typeParameter.genericId,
          JSTypeSourceFactory.createTypeSource(typeParameter),
          constraintType,
          (typeParameter as? TypeScriptTypeParameter)?.isConst ?: false
        )
      }

  /**
   * Reads the enum's qualified name from the raw nameType entry, which must be a String, and the
   * field name from the symbol's escaped name. An empty or missing value on either side returns
   * null, which makes the enum literal branches in toJSType return null.
   */
  private fun getEnumAndFieldNames(tscType: Type): Pair<String, String>? {
    val enumQualifiedName = (tscType as TypeBase).data[TypeObjectProperty.nameType] as? String
    val fieldName = (tscType.symbol)?.escapedName
    if (enumQualifiedName.isNullOrEmpty() || fieldName.isNullOrEmpty()) {
      return null
    }
    return enumQualifiedName to fieldName
  }

  @RequiresReadLock
  fun findPsiElement(declaration: Declaration): PsiElement? {
    // Walks up the compiler node parents until it reaches a node that carries a file name, which
    // identifies the containing source file.
    var fileName: String? = null
    var parent: Node? = declaration
    while (parent != null) {
      if (parent.isSourceFile()) {
        fileName = (parent as SourceFile).fileName
        break
      }
      parent = parent.parent
    }
    if (fileName == null) {
      return null
    }
    // The path is looked up in the local file system, so a file that cannot be found there gives
    // null.
    val file = LocalFileSystem.getInstance().findFileByPath(fileName) ?: return null
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
    // A declaration that is itself a source file maps to the whole PSI file, with no offset
    // lookup.
    if (declaration.isSourceFile()) {
      return psiFile
    }
    val document = PsiDocumentManager.getInstance(project).getDocument(psiFile) ?: return null
    // The compiler's pos and end offsets are converted through the offsets manager before being
    // applied to the document's PSI.
    val convertedPos = documentOffsetsManager.getConvertedOffset(document, declaration.pos)
    val convertedEnd = documentOffsetsManager.getConvertedOffset(document, declaration.end)
    val injectedLanguageManager = InjectedLanguageManager.getInstance(project)
    var elementAtStartPos: PsiElement? = null
    var elementAtEndPos: PsiElement? = null
    // Tree loading is forced here so that findElementAt can reach the AST. The lambda writes the
    // two captured variables that are read after it returns.
    AstLoadingFilter.forceAllowTreeLoading(psiFile, ThrowableRunnable<RuntimeException> {
      val injectedAtStartPos: PsiElement? = injectedLanguageManager.findInjectedElementAt(psiFile, convertedPos)
      val injectedAtEndPos: PsiElement? = injectedLanguageManager.findInjectedElementAt(psiFile, convertedEnd)
      // Injected fragments are used only when both ends fall inside the same injected file;
      // otherwise both ends are looked up in the host file.
      if (injectedAtStartPos != null && injectedAtEndPos != null && injectedAtStartPos.containingFile == injectedAtEndPos.containingFile) {
        elementAtStartPos = injectedAtStartPos
        elementAtEndPos = injectedAtEndPos
      } else {
        elementAtStartPos = psiFile.findElementAt(convertedPos)
        // In the host file, end is treated as exclusive, so the last character before it is used;
        // for a range of 10 to 15 the leaf at 14 is taken.
        elementAtEndPos = psiFile.findElementAt(convertedEnd - 1)
      }
    })
    // A leading whitespace or comment leaf is replaced by the next code leaf, which may be null.
    val startEl: PsiElement? = elementAtStartPos?.let {
      if (it is PsiWhiteSpace || it is PsiComment) {
        PsiTreeUtil.nextCodeLeaf(it)
      }
      else {
        it
      }
    }
    // The end is trimmed backwards in three steps. A trailing semicolon or comma is swapped for
    // its previous sibling, whitespace and comments are skipped backwards, and the deepest last
    // leaf is taken so that both ends are leaves before their common parent is computed.
    val endEl: PsiElement? = elementAtEndPos?.let {
      // more correct for semicolon and comma to return prev node
      val element = if ((it.elementType == JSTokenTypes.SEMICOLON || it.elementType == JSTokenTypes.COMMA) && it.prevSibling != null) it.prevSibling
                    else it
      element?.let {
        if (it is PsiWhiteSpace || it is PsiComment) {
          PsiTreeUtil.skipWhitespacesAndCommentsBackward(it)
        }
        else {
          it
        }
      }
        ?.let { PsiTreeUtil.getDeepestLast(it) }
    }

    // climb to enclosing reference, property or field wrappers that cover the same range
    var commonParent = PsiTreeUtil.findCommonParent(startEl, endEl)
    // Climbs only while the parent covers exactly the same text range and is a reference
    // expression, property or field variable. For example, an identifier whose reference
    // expression spans the same text returns that reference. The loop stops at the first parent
    // that is wider or of another kind.
    while (commonParent != null) {
      val commonParentParent = commonParent.parent
      if (commonParentParent.textRange == commonParent.textRange
          && (commonParentParent is JSReferenceExpression || commonParentParent is JSProperty || commonParentParent is JSFieldVariable)) {
        commonParent = commonParentParent
      }
      else {
        break;
      }
    }
    return commonParent
  }

  /**
   * Looked up from the project on every access rather than stored.
   */
  private val documentOffsetsManager: DocumentOffsetsManager
    get() = project.getService(DocumentOffsetsManager::class.java)

  /**
   * A node counts as a source file when its raw data has a file name entry. The unchecked cast
   * assumes every node exposes data keyed by node properties.
   */
  @Suppress("UNCHECKED_CAST")
  private fun Node.isSourceFile(): Boolean = (this as TscObject<NodeObjectProperty>).data[NodeObjectProperty.fileName] != null

  /**
   * Builds a function type from a compiler signature: its parameters, type parameters, a source
   * taken from the declaring PSI element, and the resolved return type.
   */
  fun toJSType(signature: Signature): JSType {
    val declarationElement: PsiElement? = (signature.declaration as? Declaration)?.let { this.findPsiElement(it) }
    val parameters: List<JSParameterTypeDecoratorImpl> = signature.parameters.map { symbol ->
      val declarations = symbol.declarations
      var isOptional = false
      var isRest = false
      // Optional and rest markers are read only when the symbol has exactly one declaration that
      // resolves to a JSParameter. With several declarations, none, or a non-parameter element,
      // both stay false.
      if (declarations != null && declarations.size == 1) {
        val declaration = findPsiElement(declarations[0])
        if (declaration is JSParameter) {
          isOptional = declaration.isOptional
          isRest = declaration.isRest
        }
      }
      // The parameter's type is wrapped from the symbol rather than converted here. A rest
      // parameter wraps it in a rest type that keeps the same source.
      val parameterType = TypeScriptCompilerSymbolType(symbol, project)
      JSParameterTypeDecoratorImpl(
        symbol.escapedName,
        if (isRest) JSRestTypeImpl(parameterType, parameterType.source) else parameterType,
        isOptional, isRest, true
      )
    }
    // Each type parameter goes through toJSType(Type). Those that do not produce a generic
    // parameter are dropped, and a signature without type parameters gives an empty list.
    val genericParameters = signature.typeParameters?.mapNotNull { typeParam ->
      val typeParameter = toJSType(typeParam) as? TypeScriptGenericParameterImpl ?: return@mapNotNull null
      val id = typeParameter.genericId
      val constraintType = typeParameter.constraintType?.let { NotNullLazyValue.createConstantValue(it) }
      // The resolved default is preferred over the declared default. It is converted lazily and
      // only once, falling back to any with the parameter's source when conversion fails.
      val defaultType = (typeParam.resolvedDefaultType ?: typeParam.default)?.let {
        NotNullLazyValue.atomicLazy { toJSType(it) ?: JSAnyType.get(typeParameter.source) }
      }
      TypeScriptGenericDeclarationTypeImpl(id, constraintType, defaultType, JSTypeSource.EMPTY_TS_EXPLICITLY_DECLARED,
                                           typeParameter.isConst)
    } ?: listOf()
    val source = declarationElement?.let { JSTypeSourceFactory.createTypeSource(it, true) } ?: JSTypeSource.EMPTY_TS_EXPLICITLY_DECLARED
    val returnType = signature.resolvedReturnType?.let { toJSType(it) }
    // A generic function type is built only when at least one type parameter survived conversion;
    // otherwise a plain function type is returned.
    if (genericParameters.isNotEmpty()) {
      return TypeScriptJSFunctionTypeImpl(source, genericParameters, parameters, null, returnType)
    }
    return JSFunctionTypeImpl(source, parameters, returnType)

  }

  fun loadTypeProperties(type: Type) {
    // Delegates property loading to the type evaluation support reached through the type's own
    // checker context.
    type.getIdeTypeCheckerContext().service.typeEvaluationSupport.loadTypeProperties(type)
  }

  /**
   * All or nothing: if any argument fails to convert, the whole result is an empty list, so
   * [string, X] with X unconvertible gives [].
   */
  fun convertTypeArguments(typeArguments: List<Type>): List<JSType> = typeArguments.map { toJSType(it) ?: return emptyList() }
}
