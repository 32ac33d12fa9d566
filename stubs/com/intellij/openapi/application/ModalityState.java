// Stand-in for the IDE platform's ModalityState. The stand-in shows no dialogs, so all states are one.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState ANY = new ModalityState();

  public static ModalityState any() {
    return ANY;
  }

  public static ModalityState nonModal() {
    return ANY;
  }
}
