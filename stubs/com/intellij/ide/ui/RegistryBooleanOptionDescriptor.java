// Stand-in for the IDE platform's RegistryBooleanOptionDescriptor, which asks the user to restart the IDE after a
// registry change. The stand-in has no user to ask; it logs that a restart is needed.
package com.intellij.ide.ui;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.Nullable;

public final class RegistryBooleanOptionDescriptor {
  public static void suggestRestart(@Nullable Object parentComponent) {
    Logger.getInstance(RegistryBooleanOptionDescriptor.class).warn("A restart of the IDE is needed for the changed settings");
  }
}
