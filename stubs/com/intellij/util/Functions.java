// Stand-in for the IDE platform's Functions.
package com.intellij.util;

public final class Functions {
  public static <A> Function<A, A> id() {
    return a -> a;
  }
}
