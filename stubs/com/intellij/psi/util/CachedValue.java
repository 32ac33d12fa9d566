// Stand-in for the IDE platform's CachedValue: a value computed again once one of its dependencies changed.
package com.intellij.psi.util;

public interface CachedValue<T> {
  T getValue();
}
