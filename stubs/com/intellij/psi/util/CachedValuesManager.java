// Stand-in for the IDE platform's CachedValuesManager: cached values whose dependencies are modification
// trackers; a value is computed again when the sum of their counts has changed.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class CachedValuesManager {
  private static final CachedValuesManager INSTANCE = new CachedValuesManager();
  /** The cached values of each holder, by key: a Key, or the provider's class when no key is given. */
  private static final Map<Object, Map<Object, CachedValue<?>>> ourValues = Collections.synchronizedMap(new WeakHashMap<>());

  public static @NotNull CachedValuesManager getManager(@NotNull Project project) {
    return INSTANCE;
  }

  /**
   * trackValue is ignored here.
   */
  public <T> @NotNull CachedValue<T> createCachedValue(@NotNull CachedValueProvider<T> provider, boolean trackValue) {
    return new CachedValue<>() {
      private CachedValueProvider.Result<T> myResult;
      private long myStamp;

      @Override
      public synchronized T getValue() {
        if (myResult == null || stamp(myResult) != myStamp) {
          myResult = provider.compute();
          myStamp = stamp(myResult);
        }
        return myResult.myValue;
      }
    };
  }

  /** The value cached for the holder under the key, computed by the provider when absent or out of date. */
  @SuppressWarnings("unchecked")
  public static <T> T getCachedValue(@NotNull Object holder, @NotNull Object key, @NotNull CachedValueProvider<T> provider) {
    Map<Object, CachedValue<?>> values = ourValues.computeIfAbsent(holder, h -> new ConcurrentHashMap<>());
    return ((CachedValue<T>)values.computeIfAbsent(key, k -> INSTANCE.createCachedValue(provider, false))).getValue();
  }

  public static <T> T getCachedValue(@NotNull PsiElement element, @NotNull CachedValueProvider<T> provider) {
    return getCachedValue(element, provider.getClass(), provider);
  }

  public <T> T getCachedValue(@NotNull Project holder, @NotNull CachedValueProvider<T> provider) {
    return getCachedValue(holder, provider.getClass(), provider);
  }

  private static long stamp(CachedValueProvider.Result<?> result) {
    long stamp = 0;
    for (Object dependency : result.myDependencies) {
      // Other kinds of dependency count for nothing here, unlike the platform, which also tracks
      // PSI elements and documents.
      if (dependency instanceof ModificationTracker tracker) stamp += tracker.getModificationCount();
    }
    return stamp;
  }
}
