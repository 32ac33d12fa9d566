package com.intellij.lang.typescript.tsconfig;

/**
 * A set of files by their ids, asked one id at a time.
 */
@FunctionalInterface
public interface IntPredicate {
  /**
   * True when the file with this id is in the set.
   */
  boolean contains(int id);
}
