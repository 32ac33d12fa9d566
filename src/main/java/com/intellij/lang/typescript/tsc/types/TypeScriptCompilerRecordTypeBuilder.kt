/*
 * Turns compiler symbols, call and construct signatures, and index infos into a single record
 * type. Each input list is converted separately: properties become plain or computed property
 * signatures, and signatures become call signatures. The results are then concatenated in a fixed
 * order, and the record kind is picked from the PSI source. Type conversion goes through the
 * project's TypeScriptCompilerTypeConverter, and declaration lookup goes through
 * TypeScriptCompilerSymbolTypeBuilder. Declaration lists are resolved lazily, so PSI lookup
 * happens only when a member's source is asked for.
 */
package com.intellij.lang.typescript.tsc.types

import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.psi.types.recordImpl.CallSignatureImpl
import com.intellij.lang.javascript.psi.types.recordImpl.ComputedPropertySignatureImpl
import com.intellij.lang.javascript.psi.types.recordImpl.IndexSignatureImpl
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureImpl
import com.intellij.lang.typescript.tsc.TypeScriptCompilerSymbolTypeBuilder
import com.intellij.lang.typescript.tsc.TypeScriptCompilerTypeConverter
import com.intellij.lang.typescript.tsc.gen.IndexInfo
import com.intellij.lang.typescript.tsc.gen.Signature
import com.intellij.lang.typescript.tsc.gen.Symbol
import com.intellij.lang.typescript.tsc.gen.SymbolFlagsValues
import com.intellij.lang.typescript.tsc.gen.computedProperty
import com.intellij.lang.typescript.tsc.gen.intersects
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

@Service(Service.Level.PROJECT)
internal class TypeScriptCompilerRecordTypeBuilder(private val project: Project) {

    /**
     * The converter is fetched from the project on each use rather than held in a field.
     */
    private val converter: TypeScriptCompilerTypeConverter
        get() = project.service()

    /**
     * This matches names such as "__@iterator@12" and captures the part between the markers, here
     * "iterator". Because .+ is greedy, "__@a@b@3" yields "a@b".
     */
    private val myUniqueSymbolPropertyNamePattern = """^__@(.+)@\d+$""".toRegex()

    /**
     * A null list counts as empty. The method returns null only when a call or construct signature
     * does not convert to a function type.
     */
    fun buildRecordObject(
          properties: List<Symbol>?,
          callSignatures: List<Signature>? = null,
          constructSignatures: List<Signature>? = null,
          indexInfos: List<IndexInfo>? = null,
          objectSource: PsiElement? = null,
          typeSource: JSTypeSource = JSTypeSourceFactory.createTypeSource(objectSource, true)
    ): JSRecordType? {

        // Properties are sorted by member name. Call, construct and index signatures keep their
        // input order.
        val propertySignatures = if (properties != null) {
            properties
                  .map { convertToPropertySignature(it) }
                  .sortedBy { it.memberName }
        } else emptyList()

        val convertedCallSignatures = if (callSignatures != null) {
            callSignatures.map {
                val t = converter.toJSType(it)
                if (t !is JSFunctionType) {
                    Logger.getInstance(TypeScriptCompilerRecordTypeBuilder::class.java)
                          .error("Not a function type: ${t::class.simpleName}")
                    // Because map is inline, this returns from buildRecordObject itself, so one
                    // bad signature makes the whole record null.
                    return null
                }
                return@map CallSignatureImpl(false, t)
            }
        } else emptyList()

        val convertedConstructSignatures = if (constructSignatures != null) {
            constructSignatures.map {
                val t = converter.toJSType(it)
                if (t !is JSFunctionType) {
                    Logger.getInstance(TypeScriptCompilerRecordTypeBuilder::class.java)
                          .error("Not a function type: ${t::class.simpleName}")
                    return null
                }
                // The true flag is the only difference from the call-signature branch, and it
                // marks these as construct signatures.
                CallSignatureImpl(true, t)
            }
        } else emptyList()

        val convertedIndexSignatures = if (indexInfos != null) {
            indexInfos.map {
                val keyType = converter.toJSType(it.keyType)
                val type = converter.toJSType(it.type)
                // An index info without a declaration, or one whose PSI element is not found, gets
                // the empty member source.
                val element = it.declaration?.let { converter.findPsiElement(it) }
                val source = element?.let { JSRecordMemberSourceFactory.SingleMemberSource(it) } ?: JSRecordMemberSourceFactory.EmptyMemberSource.INSTANCE
                IndexSignatureImpl(keyType, type, source, false)
            }
        } else emptyList()

        // Members are listed in this order: properties, then call signatures, then construct
        // signatures, then index signatures.
        val typeMembers = propertySignatures +
                          convertedCallSignatures +
                          convertedConstructSignatures +
                          convertedIndexSignatures

        // An object-literal source produces a fresh literal type. Any other source, including
        // null, produces a simple record.
        return if (objectSource is JSObjectLiteralExpression) {
            JSFreshObjectLiteralTypeImpl(typeSource, typeMembers)
        } else {
            JSSimpleRecordTypeImpl(typeSource, typeMembers)
        }
    }

    private fun convertToPropertySignature(symbol: Symbol): JSRecordType.PropertySignature {
        val jsType = TypeScriptCompilerSymbolType(symbol, project)
        // The property is optional when the symbol's flags share any bit with the optional flag.
        val optional = symbol.flags intersects SymbolFlagsValues.optional

        if (isComputed(symbol)) {
            val declarations = project.service<TypeScriptCompilerSymbolTypeBuilder>().findPsiDeclarationsSeq(symbol)
            val declarationsItr = declarations.iterator()
            // Only the first declaration is read now, because the property name needs it. The rest
            // of the sequence stays unread until the lazy source asks for its members.
            val firstDeclaration = if (declarationsItr.hasNext()) declarationsItr.next() else null
            // The list rejoins the declaration that was read early with the remaining ones, so the
            // source still covers every declaration, first one included.
            val memberSource = JSRecordMemberSourceFactory.LazyMemberSource(JSRecordType.MemberSourceKind.Intersection) {
                listOfNotNull(firstDeclaration) + declarationsItr.asSequence().toList()
            }

            return ComputedPropertySignatureImpl(
                  getComputedPropertyName(symbol, firstDeclaration),
                  jsType,
                  optional,
                  false,
                  memberSource
            )
        } else {
            val memberSource = JSRecordMemberSourceFactory.LazyMemberSource(JSRecordType.MemberSourceKind.Intersection) {
                // A null result from the lookup becomes an empty member list.
                project.service<TypeScriptCompilerSymbolTypeBuilder>().findPsiDeclarations(symbol) ?: emptyList()
            }

            return PropertySignatureImpl(
                  symbol.escapedName,
                  jsType,
                  optional,
                  false,
                  memberSource
            )
        }
    }

    /**
     * A symbol counts as computed only if it has at least one declaration and every declaration
     * has computedProperty set to true. A null or empty list, or any null flag, gives false.
     */
    private fun isComputed(symbol: Symbol) = symbol.declarations?.takeIf { !it.isNullOrEmpty() }?.all { it.computedProperty == true } == true

    private fun getComputedPropertyName(symbol: Symbol, declaration: PsiElement?): String {
        // The name comes from the first of these that is non-null: the declaration's computed name
        // as a reference name, then the captured part of a unique-symbol name, then the raw
        // escaped name.
        return (declaration as? JSComputedPropertyNameOwner)?.computedPropertyName?.expressionAsReferenceName
               ?: myUniqueSymbolPropertyNamePattern.matchEntire(symbol.escapedName)?.groupValues?.get(1)
               ?: symbol.escapedName
    }
}
