// Stand-in for the IDE platform's Cancellation. The stand-in never cancels a class initializer, so the
// section just runs.
package com.intellij.openapi.progress;

import java.util.function.Supplier;

public final class Cancellation {
  public static <T> T forceNonCancellableSectionInClassInitializer(Supplier<T> computable) {
    return computable.get();
  }

  public static void executeInNonCancelableSection(Runnable runnable) {
    runnable.run();
  }
}
