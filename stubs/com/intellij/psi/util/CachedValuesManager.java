// Stand-in for the IDE platform's CachedValuesManager: cached values whose dependencies are modification
// trackers; a value is computed again when the sum of their counts has changed.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public final class CachedValuesManager {
  private static final CachedValuesManager INSTANCE = new CachedValuesManager();

  public static @NotNull CachedValuesManager getManager(@NotNull Project project) {
    return INSTANCE;
  }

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

  private static long stamp(CachedValueProvider.Result<?> result) {
    long stamp = 0;
    for (Object dependency : result.myDependencies) {
      if (dependency instanceof ModificationTracker tracker) stamp += tracker.getModificationCount();
    }
    return stamp;
  }
}
