// Stand-in for the IDE platform's SearchScope: the files a search looks in.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class SearchScope {
  public abstract boolean contains(@NotNull VirtualFile file);

  public @NotNull SearchScope intersectWith(@NotNull SearchScope scope) {
    return GlobalSearchScope.filter(file -> contains(file) && scope.contains(file));
  }

  public @NotNull SearchScope union(@NotNull SearchScope scope) {
    return GlobalSearchScope.filter(file -> contains(file) || scope.contains(file));
  }
}
