package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

/**
 * The base of the type classes: a type knows its source, its text and its equivalents.
 */
abstract class JSTypeBaseImpl(private val mySource: JSTypeSource) : JSType {
  override fun getSource(): JSTypeSource = mySource

  /**
   * An equal source returns this; JSTypeSource is a data class, so element, declared and strict
   * flags must all match.
   */
  final override fun withNewSource(source: JSTypeSource): JSType = if (source == this.source) this else copyWithNewSource(source)

  protected abstract fun copyWithNewSource(newSource: JSTypeSource): JSType

  /**
   * Final, so every text goes through buildTypeTextImpl.
   */
  final override fun buildTypeText(format: TypeTextFormat, builder: JSTypeTextBuilder) = buildTypeTextImpl(format, builder)

  protected abstract fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder)

  /** Types of different classes are never equivalent. */
  final override fun isEquivalentTo(type: JSType?, context: ProcessingContext?): Boolean =
    type === this || type != null && type.javaClass == javaClass && isEquivalentToWithSameClass(type, context, true)

  /** By default the same class and the same code make the same type. */
  protected open fun isEquivalentToWithSameClass(type: JSType, context: ProcessingContext?, allowResolve: Boolean): Boolean =
    type.getTypeText(TypeTextFormat.CODE) == getTypeText(TypeTextFormat.CODE)

  /**
   * String templates and logs show the type as the user reads it.
   */
  override fun toString(): String = getTypeText(TypeTextFormat.PRESENTABLE)

  /** The type from the new source, with what the transform makes of it. */
  open fun copyTypeHierarchy(transform: com.intellij.util.Function<in JSType?, out JSType?>, newSource: JSTypeSource): JSType =
    transform.`fun`(withNewSource(newSource)) ?: this

  /** The members of the type as a record; a type that is no record has none. */
  open fun asRecordTypeNoCache(): JSRecordType = this as? JSRecordType ?: JSSimpleRecordTypeImpl(source, emptyList())

  /** How a type is written. Declared in this class so that every type class names it plainly. */
  enum class TypeTextFormat {
    /** As the user reads it. */
    PRESENTABLE,
    /** As TypeScript code. */
    CODE,
    /** Short, with no spaces around the | and & of unions and intersections. */
    SIMPLE
  }
}

/**
 * Where a type comes from: the element it was evaluated from, if any, and whether it was written down (a declared
 * type, as a TypeScript type is) rather than inferred.
 */
data class JSTypeSource(
  val sourceElement: PsiElement?,
  val isExplicitlyDeclared: Boolean,
  val isStrict: Boolean = false,
) {
  companion object {
    @JvmField
    val EMPTY_TS: JSTypeSource = JSTypeSource(null, false)

    @JvmField
    val EMPTY_TS_EXPLICITLY_DECLARED: JSTypeSource = JSTypeSource(null, true)
  }
}

object JSTypeSourceFactory {
  /**
   * JvmOverloads lets Java pass only the element; the source is never strict here.
   */
  @JvmStatic
  @JvmOverloads
  fun createTypeSource(element: PsiElement?, explicitlyDeclared: Boolean = false): JSTypeSource =
    JSTypeSource(element, explicitlyDeclared)
}

/** The side of a class or namespace a value is on: its instances or the class itself. */
enum class JSContext {
  STATIC, INSTANCE
}

enum class JSTypeContext {
  STATIC, INSTANCE;

  companion object {
    @JvmStatic
    fun fromJSContext(context: JSContext): JSTypeContext = if (context == JSContext.STATIC) STATIC else INSTANCE
  }
}
