// Stand-in for the IDE platform's Processor: takes items until it returns false.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}
