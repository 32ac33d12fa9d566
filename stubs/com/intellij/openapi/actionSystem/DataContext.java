// Stand-in for the IDE platform's DataContext: the data of where an action runs, by key.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public interface DataContext {
  <T> T getData(@NotNull DataKey<T> key);
}
