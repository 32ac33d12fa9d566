// Stand-in for the IDE platform's ModalityState: which dialogs an event waits for; the host shows none.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public final class ModalityState {
  private static final ModalityState NON_MODAL = new ModalityState();

  public static @NotNull ModalityState nonModal() {
    return NON_MODAL;
  }

  /**
   * The same object as nonModal here; the platform has a distinct any state.
   */
  public static @NotNull ModalityState any() {
    return NON_MODAL;
  }
}
