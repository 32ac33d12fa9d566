// Stand-in for the IDE platform's NavigationItem: an item that can be navigated to, by name.
package com.intellij.navigation;

import org.jetbrains.annotations.Nullable;

public interface NavigationItem {
  @Nullable String getName();
}
