package com.intellij.lang.javascript.service.protocol;

import org.jetbrains.annotations.Nullable;

/**
 * Receives the answer to one command: null when the command expects none, or when no answer will come.
 */
@FunctionalInterface
public interface JSLanguageServiceAnswerConsumer {
  /**
   * Called at most once per command, because the sender removes the consumer from its pending map
   * before calling it.
   */
  void consume(@Nullable JSLanguageServiceAnswer answer);
}
