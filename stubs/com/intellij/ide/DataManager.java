// Stand-in for the IDE platform's DataManager: the data context of the focused place, which the host sets.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;

public final class DataManager {
  private static final DataManager INSTANCE = new DataManager();
  private volatile DataContext myContext = new DataContext() {
    @Override
    public <T> T getData(@NotNull com.intellij.openapi.actionSystem.DataKey<T> key) {
      return null;
    }
  };

  public static @NotNull DataManager getInstance() {
    return INSTANCE;
  }

  public @NotNull DataContext getDataContext() {
    return myContext;
  }

  /** What the focus gives: the host sets the context of the place it acts in. */
  public void setDataContext(@NotNull DataContext context) {
    myContext = context;
  }
}
