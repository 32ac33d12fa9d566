// Stand-in for the IDE platform's Query: results given one by one to a processor.
package com.intellij.util;

import java.util.ArrayList;
import java.util.Collection;

@FunctionalInterface
public interface Query<T> {
  /** Gives each result to the processor until it returns false; whether all were given. */
  boolean forEach(Processor<? super T> consumer);

  default Collection<T> findAll() {
    Collection<T> result = new ArrayList<>();
    forEach(result::add);
    return result;
  }
}
