// Stand-in for the IDE platform's TimeoutUtil.
package com.intellij.util;

import java.util.concurrent.TimeUnit;

public final class TimeoutUtil {
  public static long getDurationMillis(long startNanoTime) {
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanoTime);
  }
}
