package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.javascript.psi.*
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.psi.impl.JSParenthesizedExpressionImpl
import com.intellij.lang.javascript.psi.resolve.complexity.JSEvaluationResultElement
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType
import com.intellij.lang.javascript.psi.types.JSTypeImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.Supplier

// Evaluation of the types of expressions from their code, and the guard that keeps it from recursing.

/** Where an evaluation happens: the file it is for, and whether a type, rather than a value, is wanted. */
data class JSEvaluateContext(@JvmField val targetFile: PsiFile?, @JvmField val isTypeContext: Boolean)

fun interface JSTypeEvaluationProcessor {
  fun process(element: JSEvaluationResultElement)
}

/** Collects the result elements it is given. */
class JSTypeEvaluationResultProcessor : JSTypeEvaluationProcessor {
  private val result = JSTypeEvaluationResult()

  override fun process(element: JSEvaluationResultElement) = result.addResultElement(element)

  fun getResult(): JSTypeEvaluationResult = result
}

/** Evaluates the types still to be evaluated before [processor] gets them. */
class JSCompleteTypeEvaluationProcessor(private val processor: JSTypeEvaluationProcessor, private val resolver: JSEvaluableTypeResolver) :
  JSTypeEvaluationProcessor {
  override fun process(element: JSEvaluationResultElement) {
    val type = element.getType()
    // Only the PSI-based types are unwrapped first; any other type reaches processor as it is.
    if (type is JSPsiBasedTypeOfType) resolver.doUnwrapRecursively(type, false, element.getEvaluateContext()).applyToProcessor(processor)
    else processor.process(element)
  }
}

/** The first type it is given. */
class JSSimpleTypeProcessor : JSTypeEvaluationProcessor {
  private var type: JSType? = null

  override fun process(element: JSEvaluationResultElement) {
    // Types after the first one, and a null first type, are ignored until a type is set.
    if (type == null) type = element.getType()
  }

  fun getType(): JSType? = type
}

/**
 * Evaluates a type of code: a literal, a reference to what its declaration is initialized with, a new expression to
 * the class; the types of other elements come through the evaluation cache.
 */
class JSEvaluableTypeResolver private constructor() {
  fun doUnwrapRecursively(type: JSType, allowUnresolved: Boolean, context: JSEvaluateContext): JSTypeEvaluationResult {
    val result = JSTypeEvaluationResult()
    (if (type is JSPsiBasedTypeOfType) evaluate(type.element, context) else type)?.let { result.addResultElement(JSEvaluationResultElement(it, false, context)) }
    return result
  }

  private fun evaluate(e: PsiElement, context: JSEvaluateContext): JSType? = when (e) {
    is JSLiteralExpression, is JSPrefixExpression -> JSTypeEvaluator.getTypeFromConstant(e)
    is JSNewExpression -> ((e.children.firstOrNull { it is JSExpression } as? JSReferenceExpression)?.resolve() as? JSClass)
      ?.let { JSTypeImpl.fromDeclarations(it.name.orEmpty(), setOf(it)) }
    is JSParenthesizedExpressionImpl -> e.children.firstOrNull { it is JSExpression }?.let { typeOf(it, context) }
    is JSReferenceExpression -> e.resolve()?.let { typeOf(it, context) }
    is JSVariable -> e.initializer?.let { typeOf(it, context) }
    else -> null
  }

  /**
   * Only the first type of the cached result is used.
   */
  private fun typeOf(e: PsiElement, context: JSEvaluateContext) = JSEvaluationCache.getElementType(e, context)?.getResults()?.firstOrNull()?.getType()

  companion object {
    @JvmField
    val FOR_CACHING = JSEvaluableTypeResolver()
  }
}

/** Keeps, per thread, the depth below which an evaluation met itself again, so results that depend on that are not kept. */
class JSEvaluatorComplexityTracker private constructor() {
  /**
   * Int.MAX_VALUE means no evaluation on this thread has met itself again.
   */
  internal val recursionDepth: ThreadLocal<Int> = ThreadLocal.withInitial { Int.MAX_VALUE }

  companion object {
    private val DEFAULT = JSEvaluatorComplexityTracker()

    @JvmStatic
    fun getDefaultInstance(): JSEvaluatorComplexityTracker = DEFAULT
  }
}

object JSComplexityAwareRecursionGuard {
  /** A value computed without meeting an evaluation that was still running. */
  class JSComplexityAwareCachedValue<T>(val value: T)
}

/** Stops an evaluation that needs itself, and caches only the values that did not need an unfinished one. */
class JSEvaluationRecursionGuard private constructor() {
  /**
   * Equality covers kind too, so one element in one context can be evaluated for different kinds
   * without the keys colliding.
   */
  data class JSEvaluationKey(@JvmField val myElement: Any, @JvmField val myContext: JSEvaluateContext, val kind: Class<*>)

  private val stack = ThreadLocal.withInitial { ArrayList<JSEvaluationKey>() }

  fun <T> getCachedValue(key: JSEvaluationKey, tracker: JSEvaluatorComplexityTracker,
                         cached: Supplier<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<T>?>,
                         store: Consumer<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<T>>,
                         compute: Function<JSEvaluationKey, T>): T? {
    // A cached value returns before the stack is looked at, so a key that was already computed
    // never counts as recursion.
    cached.get()?.let { return it.value }
    val keys = stack.get()
    // The depth of a key is its position on this thread's stack; finding the key already there
    // means the evaluation is asking for its own result.
    val depth = keys.indexOf(key)
    if (depth >= 0) {
      // Keeps the shallowest depth met again. Returning null ends the cycle here instead of
      // recursing without end.
      tracker.recursionDepth.set(minOf(depth, tracker.recursionDepth.get()))
      return null
    }
    keys += key
    try {
      val value = compute.apply(key)
      // keys.size - 1 is the depth of this call. For example, with the stack [A, B], B meets A at
      // depth 0. B, at depth 1, is not stored. A, at depth 0, is stored, because the cycle closes
      // there.
      if (tracker.recursionDepth.get() >= keys.size - 1) {
        // Resets the depth so that later evaluations can be cached again. When nothing is stored,
        // the depth stays set and also blocks the callers further out.
        tracker.recursionDepth.set(Int.MAX_VALUE)
        store.accept(JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue(value))
      }
      return value
    }
    finally {
      // Runs even when compute throws, so the stack stays matched to the calls in progress.
      keys.removeAt(keys.size - 1)
    }
  }

  companion object {
    private val GUARD = JSEvaluationRecursionGuard()

    @JvmStatic
    fun getGuard(): JSEvaluationRecursionGuard = GUARD
  }
}
