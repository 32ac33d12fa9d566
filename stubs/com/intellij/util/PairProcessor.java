// Stand-in for the IDE platform's PairProcessor.
package com.intellij.util;

@FunctionalInterface
public interface PairProcessor<S, T> {
  boolean process(S s, T t);
}
