/*
 * Caches a PSI element's type evaluation result separately for each evaluate context, keeping one
 * cache object in the element's user data. getElementType runs the lookup inside a type-evaluation
 * location and through the recursion guard. The guard first reads a soft entry tied to a
 * modification tracker and checks it again for validity; otherwise it computes a fresh result and
 * stores it under the context. A fresh result comes from the TypeScript compiler service when the
 * context is the file's plain context and a service is enabled, after registered patchers adjust
 * it. Otherwise it comes from the code-based evaluator.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.evaluation.JSCodeBasedTypeFactory;
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.resolve.complexity.JSEvaluationResultElement;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.util.SoftlyCachedValue;
import com.intellij.lang.typescript.resolve.TypeScriptCompilerEvaluationFacade;
import com.intellij.lang.typescript.resolve.TypeScriptCompilerTypePatcher;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.CollectionFactory;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSEvaluationCache {
  /**
   * User-data key under which each element keeps its own JSEvaluationCache.
   */
  private static final Key<JSEvaluationCache> CACHE_KEY_EXPRESSION_TYPE = Key.create("js.evaluator.expression.type");

  /**
   * Computes an uncached result: the compiler service is tried first and the code-based evaluator
   * is the fallback. Its class also goes into the recursion guard key to identify this kind of
   * evaluation.
   */
  private static final class CacheProviderExpressionType
    implements BiFunction<PsiElement, JSEvaluateContext, JSTypeEvaluationResult> {
    @Override
    public JSTypeEvaluationResult apply(PsiElement element, JSEvaluateContext context) {
      JSTypeEvaluationResult resultFromService = getResultFromService(element, context);
      if (resultFromService != null) return resultFromService;

      return getResultFromEvaluator(element, context);
    }
  }

  private static final CacheProviderExpressionType CACHE_PROVIDER_EXPRESSION_TYPE =
    new CacheProviderExpressionType();

  /**
   * One entry per evaluate context. Both the map and each value are soft, so entries can vanish
   * under memory pressure. Each value is tied to the tolerant PSI modification tracker, so
   * getUpToDateOrNull returns null after a tracked change.
   */
  @NotNull
  private final Map<JSEvaluateContext, SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> myResults =
    CollectionFactory.createConcurrentSoftMap();

  public static @Nullable JSTypeEvaluationResult getElementType(@NotNull PsiElement element, @NotNull JSEvaluateContext context) {
    JSEvaluationCache data = element.getUserData(CACHE_KEY_EXPRESSION_TYPE);
    // The cache object is created lazily on the first request for this element.
    if (data == null) {
      data = new JSEvaluationCache();
      element.putUserData(CACHE_KEY_EXPRESSION_TYPE, data);
    }


    // Effectively final copy so the lambda can capture it.
    JSEvaluationCache finalData = data;
    return JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(element, () -> finalData.doGetElementType(element, context));
  }

  @Nullable
  private JSTypeEvaluationResult doGetElementType(@NotNull PsiElement element, @NotNull JSEvaluateContext context) {
    // Combines element, context and provider class, so a nested request for the same evaluation
    // maps to the same guard key.
    JSEvaluationRecursionGuard.JSEvaluationKey evaluationKey =
      new JSEvaluationRecursionGuard.JSEvaluationKey(element, context, CACHE_PROVIDER_EXPRESSION_TYPE.getClass());

    // The guard gets three callbacks: a lookup of the cached value, a store of a computed value
    // and a compute on the key's element and context.
    return JSEvaluationRecursionGuard.getGuard().getCachedValue(
      evaluationKey, JSEvaluatorComplexityTracker.getDefaultInstance(), () -> {
        SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> value =
          myResults.get(context);
        JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>
          cachedValue = value != null ? value.getUpToDateOrNull() : null;
        // A missing, outdated or invalid entry yields null, which makes the guard recompute.
        return isValid(cachedValue)
               ? cachedValue
               : null;
      },
      value -> myResults.put(context, new SoftlyCachedValue<>(value,
                                                              element.getProject().getService(TolerantPsiModificationTrackerService.class)
                                                                .getModificationTracker())),
      key -> CACHE_PROVIDER_EXPRESSION_TYPE.apply(
        (PsiElement)key.myElement, key.myContext));

  }

  /**
   * Returns false when the entry or its value is null, when a result's target file is no longer
   * valid, or when any type reachable from a result has an invalidated source element.
   */
  private static boolean isValid(@Nullable JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult> cachedValue) {
    if (cachedValue == null) {
      return false;
    }
    JSTypeEvaluationResult value = cachedValue.getValue();
    if (value == null) {
      return false;
    }
    class ValidityVisitor extends JSRecursiveTypeVisitor {
      /**
       * Once this is false it stays false, and later visits return at once without descending.
       */
      private boolean valid = true;

      ValidityVisitor(Checks checks) {
        super(checks);
      }

      @Override
      public void visitJSType(@NotNull JSType type) {
        if (!valid) {
          return;
        }
        PsiElement sourceEl = type.getSource().getSourceElement();
        if (sourceEl != null && !sourceEl.isValid()) {
          valid = false;
          return;
        }
        super.visitJSType(type);
      }
    }

    // One visitor is shared by all results; because its flag sticks, it is checked after each
    // result so the loop stops at the first invalid type.
    ValidityVisitor typeVisitor = new ValidityVisitor(JSRecursiveTypeVisitor.Checks.SIMPLE);
    for (JSEvaluationResultElement evalResult : value.getResults()) {
      PsiFile targetFile = evalResult.getEvaluateContext().targetFile;
      if (targetFile != null && !targetFile.isValid()) {
        return false;
      }
      JSType type = evalResult.getType();
      if (type != null) {
        typeVisitor.visitJSType(type);
      }
      if (!typeVisitor.valid) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns null for unsupported elements or contexts, when no compiler service is enabled, when
   * the service has no type, or when a patcher discards the type. The caller then falls back to
   * the evaluator.
   */
  private static @Nullable JSTypeEvaluationResult getResultFromService(@NotNull PsiElement element,
                                                                             @NotNull JSEvaluateContext context) {
    if (!canGetTypeFromService(element, context)) {
      return null;
    }

    TypeScriptCompilerEvaluationFacade instance = element.getProject().getService(TypeScriptCompilerEvaluationFacade.class);
    if (!instance.isAnyEnabled()) {
      return null;
    }

    JSType typeFromService = instance.getTypeFromService(element);
    if (typeFromService != null) {
      List<TypeScriptCompilerTypePatcher> patchers = TypeScriptCompilerTypePatcher.EP_NAME.getExtensionList();
      // Patchers run in extension order, and each one receives the previous patcher's output.
      for (TypeScriptCompilerTypePatcher patcher : patchers) {
        typeFromService = patcher.adjustTypeFromServer(typeFromService, element);
        if (typeFromService == null) {
          return null;
        }
      }

      JSTypeEvaluationResult result = new JSTypeEvaluationResult();
      result.addResultElement(new JSEvaluationResultElement(typeFromService, false, context));
      return result;
    }
    return null;
  }

  /**
   * Files and embedded content are never sent to the service. Other elements are sent only when
   * the context equals their containing file's context with either flag value.
   */
  private static boolean canGetTypeFromService(@NotNull PsiElement element, @NotNull JSEvaluateContext context) {
    if (element instanceof PsiFile || element instanceof JSEmbeddedContent) {
      return false;
    }

    PsiFile file = element.getContainingFile();
    return new JSEvaluateContext(file, false).equals(context) ||
           new JSEvaluateContext(file, true).equals(context);
  }

  /**
   * Builds a PSI-based type for the element, unwraps it recursively with the caching resolver,
   * then runs the result through the complete-type processor to get the final result. In internal
   * mode each evaluation is counted.
   */
  private static @NotNull JSTypeEvaluationResult getResultFromEvaluator(@NotNull PsiElement element,
                                                               @NotNull JSEvaluateContext context) {
    JSPsiBasedTypeOfType
      type = JSCodeBasedTypeFactory.getPsiBasedType(element, context);
    JSTypeEvaluationResult result = JSEvaluableTypeResolver.FOR_CACHING.doUnwrapRecursively(type, false, context);

    JSTypeEvaluationResultProcessor processor = new JSTypeEvaluationResultProcessor();
    result.applyToProcessor(new JSCompleteTypeEvaluationProcessor(processor, JSEvaluableTypeResolver.FOR_CACHING));
    JSTypeEvaluationResult completeResult = processor.getResult();
    Application application = ApplicationManager.getApplication();
    if (application.isInternal()) {
      application.getService(JSEvaluationStatisticsCollector.class).typeEvaluated();
    }
    return completeResult;
  }

  /**
   * Uses the containing file's context with the flag false, skipping both the cache and the
   * compiler service. The simple processor reduces the result to one type, which may be null.
   */
  public static @Nullable JSType getTypeFromEvaluator(@NotNull PsiElement element) {
    JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor();
    getResultFromEvaluator(element, new JSEvaluateContext(element.getContainingFile(), false)).applyToProcessor(processor);
    return processor.getType();
  }
}
