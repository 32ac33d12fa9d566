// Stand-in for the IDE platform's ProjectScope. The stand-in's libraries are the packages installed in
// node_modules folders.
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class ProjectScope {
  public static @NotNull GlobalSearchScope getLibrariesScope(@NotNull Project project) {
    return new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return file.getPath().contains("/node_modules/");
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return false;
      }

      @Override
      public boolean isSearchInLibraries() {
        return true;
      }
    };
  }
}
