// Stand-in for the IDE platform's NotNullProducer.
package com.intellij.util;

@FunctionalInterface
public interface NotNullProducer<T> {
  T produce();
}
