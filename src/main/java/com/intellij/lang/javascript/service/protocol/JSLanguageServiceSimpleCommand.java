package com.intellij.lang.javascript.service.protocol;

import org.jetbrains.annotations.NotNull;

/**
 * A command that carries its own payload.
 */
public interface JSLanguageServiceSimpleCommand extends JSLanguageServiceCommand {
  /**
   * The payload sent for this command; it is never null.
   */
  @NotNull JSLanguageServiceObject toSerializableObject();
}
