package com.intellij.lang.javascript.config;

import org.jetbrains.annotations.Nullable;

/**
 * A file that brings its own config instead of the one found for it on disk.
 */
public interface JSConfigProvider {
  /**
   * The config this file brings, or null when it brings none.
   */
  @Nullable JSConfig getJSConfig();
}
