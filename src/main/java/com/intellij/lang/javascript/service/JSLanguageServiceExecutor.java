package com.intellij.lang.javascript.service;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the process of one language service; its state tells whether commands can be sent.
 */
public interface JSLanguageServiceExecutor extends Disposable {
  enum State {
    STARTING,
    STARTED,
    ERROR_OR_TIMEOUT,
    DISPOSED
  }

  @NotNull State getState();

  /**
   * False once the process failed or was disposed, so the executor has to be replaced.
   */
  boolean isValid();

  /**
   * Text for the user about a failed start; null when there is none.
   */
  @Nls @Nullable String getStartErrorMessage();
}
