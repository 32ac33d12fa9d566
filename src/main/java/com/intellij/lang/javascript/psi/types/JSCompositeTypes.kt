/*
 * Models union and intersection types as ordered lists of member types. JSCompositeTypeBaseImpl
 * forwards its work to static helpers in its companion, which take any JSUnionOrIntersectionType,
 * so other implementations can share them. The helpers gather callable types, pick the separator
 * and write the type text with parentheses where needed. JSCompositeTypeFactory builds contextual
 * unions, with duplicates removed unless asked otherwise, and mapped types.
 * TypeScriptMappedJSTypeImpl writes its text from its modifier flags. Each copyWithNewSource keeps
 * the class and the member list and changes only the source.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.types.primitives.JSNeverType
import com.intellij.util.ProcessingContext
import java.util.stream.Stream

/**
 * A union, A | B, or an intersection, A & B.
 */
interface JSUnionOrIntersectionType : JSType {
  /**
   * Members in written order. Text is built in this order, while equivalence ignores it.
   */
  val types: List<JSType>

  /**
   * The function types among the types: the function types, and the call signatures of object types, or with
   * newCallSignatures their construct signatures.
   */
  fun getFunctionTypesImpl(processingContext: ProcessingContext, newCallSignatures: Boolean): Stream<JSType>

  /**
   * The result depends on the format: the bare sign, or the sign with spaces around it.
   */
  fun getTypeSeparator(format: TypeTextFormat): String
}

interface JSIntersectionType : JSUnionOrIntersectionType

/**
 * The types are final, so subclasses cannot change the list that the shared helpers read.
 */
abstract class JSCompositeTypeBaseImpl(source: JSTypeSource, final override val types: List<JSType>)
  : JSTypeBaseImpl(source), JSUnionOrIntersectionType {

  /**
   * Delegates to the companion helper, which recurses into nested unions and intersections.
   */
  override fun getFunctionTypesImpl(processingContext: ProcessingContext, newCallSignatures: Boolean): Stream<JSType> =
    getFunctionTypesImpl(this, processingContext, newCallSignatures)

  /**
   * The shared helper tells the two kinds apart only by checking for JSIntersectionType.
   */
  override fun getTypeSeparator(format: TypeTextFormat): String = getTypeSeparator(this, format)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) =
    buildTypeTextImpl(this, format, getTypeSeparator(format), builder)

  /** The same types in any order. */
  override fun isEquivalentToWithSameClass(type: JSType, context: ProcessingContext?, allowResolve: Boolean): Boolean =
    (type as JSCompositeTypeBaseImpl).types.size == types.size && types.all { t -> type.types.any { it.isEquivalentTo(t, context) } }

  companion object {
    /**
     * Flattens the members. Function types are always included, whatever the flag, while record
     * types give only the call signatures whose construct flag equals newCallSignatures. For
     * example, (() => void) | {new(): A; (): B} gives () => void and (): B with false, and () =>
     * void and new(): A with true. Other members, such as primitives, give nothing.
     */
    @JvmStatic
    fun getFunctionTypesImpl(type: JSUnionOrIntersectionType, processingContext: ProcessingContext, newCallSignatures: Boolean): Stream<JSType> =
      type.types.stream().flatMap { member ->
        when (member) {
          is JSFunctionType -> Stream.of(member)
          is JSUnionOrIntersectionType -> member.getFunctionTypesImpl(processingContext, newCallSignatures)
          is JSRecordType -> member.typeMembers.stream()
            .filter { it is JSRecordType.CallSignature && it.isConstruct == newCallSignatures }
            .map { (it as JSRecordType.CallSignature).functionType }
          else -> Stream.empty()
        }
      }

    /**
     * & for an intersection and | for anything else. SIMPLE format gives A|B, and any other format
     * gives A | B.
     */
    @JvmStatic
    fun getTypeSeparator(type: JSUnionOrIntersectionType, format: TypeTextFormat): String =
      (if (type is JSIntersectionType) "&" else "|").let { if (format == TypeTextFormat.SIMPLE) it else " $it " }

    /** Function types, and unions within an intersection, go in parentheses. */
    @JvmStatic
    fun buildTypeTextImpl(type: JSUnionOrIntersectionType, format: TypeTextFormat, delimiter: String, builder: JSTypeTextBuilder) {
      // The delimiter goes only between members. For example, an intersection of A | B and () =>
      // void is written (A | B) & (() => void). A nested intersection stays unbracketed, and so
      // does a union nested in a union.
      type.types.forEachIndexed { i, member ->
        if (i > 0) builder.append(delimiter)
        val parenthesized = member is JSFunctionType || type is JSIntersectionType && member is JSUnionOrIntersectionType && member !is JSIntersectionType
        if (parenthesized) builder.append("(")
        member.buildTypeText(format, builder)
        if (parenthesized) builder.append(")")
      }
    }
  }
}

/**
 * The plain union. Here copyWithNewSource builds a JSUnionTypeImpl, so a subclass must override it
 * to keep its own class.
 */
open class JSUnionTypeImpl(source: JSTypeSource, types: List<JSType>) : JSCompositeTypeBaseImpl(source, types) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSUnionTypeImpl(newSource, types)
}

class JSIntersectionTypeImpl(source: JSTypeSource, types: List<JSType>) : JSCompositeTypeBaseImpl(source, types), JSIntersectionType {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSIntersectionTypeImpl(newSource, types)
}

/**
 * A union made from the types of several declarations of one name.
 */
open class JSContextualUnionTypeImpl(source: JSTypeSource, types: List<JSType>) : JSUnionTypeImpl(source, types) {
  /**
   * Overridden so that a source change keeps the contextual kind. The no-substitute subclass below
   * does the same.
   */
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSContextualUnionTypeImpl(newSource, types)
}

/**
 * A contextual union whose generic types are taken as they are, never substituted.
 */
class JSContextualUnionTypeImplNoSubstitute(source: JSTypeSource, types: List<JSType>) : JSContextualUnionTypeImpl(source, types) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSContextualUnionTypeImplNoSubstitute(newSource, types)
}

object JSCompositeTypeFactory {
  /**
   * The union of the types, equivalent ones once unless keepDuplicates; a single type is itself and no type is never.
   */
  @JvmStatic
  fun createContextualUnionType(types: List<JSType>, source: JSTypeSource, keepDuplicates: Boolean): JSType {
    // Keeps the first of each group of equivalent types, in order, comparing with a null context.
    // For example, [string, number, string] becomes [string, number] and then a union, [string,
    // string] becomes string alone, and [] becomes never.
    val members = if (keepDuplicates) types
    else types.fold(ArrayList<JSType>()) { result, type -> result.apply { if (none { it.isEquivalentTo(type, null) }) add(type) } }
    return when (members.size) {
      0 -> JSNeverType(source)
      1 -> members[0]
      else -> JSContextualUnionTypeImpl(source, members)
    }
  }

  /**
   * Only forwards its arguments, in the same order, to the mapped type's constructor.
   */
  @JvmStatic
  fun createMappedType(source: JSTypeSource, readonly: Boolean, optional: Boolean, minusReadonly: Boolean, minusOptional: Boolean,
                       genericId: String, parameterType: JSType, resultType: JSType, nameType: JSType?): JSType =
    TypeScriptMappedJSTypeImpl(source, readonly, optional, minusReadonly, minusOptional, genericId, parameterType, resultType, nameType)
}

/**
 * { readonly [K in C as N]?: R }; -readonly and -? take the modifiers away.
 */
class TypeScriptMappedJSTypeImpl(
  source: JSTypeSource,
  private val readonly: Boolean,
  private val optional: Boolean,
  private val minusReadonly: Boolean,
  private val minusOptional: Boolean,
  private val genericId: String,
  private val parameterType: JSType,
  private val resultType: JSType,
  private val nameType: JSType?,
) : JSTypeBaseImpl(source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType =
    TypeScriptMappedJSTypeImpl(newSource, readonly, optional, minusReadonly, minusOptional, genericId, parameterType, resultType, nameType)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // A minus wins over the plain modifier: with both minusReadonly and readonly set, only
    // -readonly is written.
    builder.append(if (minusReadonly) "{-readonly [" else if (readonly) "{readonly [" else "{[").append("$genericId in ")
    parameterType.buildTypeText(format, builder)
    // The as clause is written only when a name type exists. With readonly and optional set and no
    // name type, the text is {readonly [K in C]?: R}.
    nameType?.let { builder.append(" as "); it.buildTypeText(format, builder) }
    // As with readonly, -? is written instead of ? when both flags are set.
    builder.append(if (minusOptional) "]-?: " else if (optional) "]?: " else "]: ")
    resultType.buildTypeText(format, builder)
    builder.append("}")
  }
}
