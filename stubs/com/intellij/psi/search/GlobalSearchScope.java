// Stand-in for the IDE platform's GlobalSearchScope: a set of files to search in.
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import org.jetbrains.annotations.NotNull;

public abstract class GlobalSearchScope implements VirtualFileFilter {
  public abstract boolean contains(@NotNull VirtualFile file);

  public abstract boolean isSearchInModuleContent(@NotNull Module aModule);

  public abstract boolean isSearchInLibraries();

  @Override
  public boolean accept(@NotNull VirtualFile file) {
    return contains(file);
  }
}
