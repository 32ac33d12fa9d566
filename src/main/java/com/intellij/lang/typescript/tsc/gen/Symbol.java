package com.intellij.lang.typescript.tsc.gen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A symbol of the compiler's type checker: a named entity, with the declarations that make it.
 */
public interface Symbol {
  int getId();

  int getFlags();

  @NotNull String getEscapedName();

  /**
   * Null when the service wrote no declarations for the symbol.
   */
  @Nullable List<Declaration> getDeclarations();
}
