// Stand-in for the IDE platform's UIUtil.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import java.awt.EventQueue;

public final class UIUtil {
  public static void invokeLaterIfNeeded(@NotNull Runnable runnable) {
    if (EventQueue.isDispatchThread()) runnable.run();
    else EventQueue.invokeLater(runnable);
  }

  /** The text without the '&' mnemonic marker. */
  public static @NotNull String replaceMnemonicAmpersand(@NotNull String text) {
    return text.replaceFirst("&(?=.)", "");
  }

  public static @NotNull String removeMnemonic(@NotNull String text) {
    return replaceMnemonicAmpersand(text);
  }
}
