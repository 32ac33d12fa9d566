package com.intellij.lang.typescript.tsconfig;

import org.jetbrains.annotations.NotNull;

import java.util.function.Predicate;

/**
 * A config that may extend others.
 */
public interface TypeScriptExtendedConfig extends TypeScriptConfig {
  /** The first config from this one along its "extends" chain that the check accepts; this one if none does. */
  @NotNull TypeScriptConfig getEffectiveConfig(@NotNull Predicate<TypeScriptConfig> check);
}
