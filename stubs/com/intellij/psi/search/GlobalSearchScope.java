// Stand-in for the IDE platform's GlobalSearchScope: a set of files to search in.
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import org.jetbrains.annotations.NotNull;

public abstract class GlobalSearchScope extends SearchScope implements VirtualFileFilter {
  public abstract boolean contains(@NotNull VirtualFile file);

  public abstract boolean isSearchInModuleContent(@NotNull Module aModule);

  public abstract boolean isSearchInLibraries();

  /** The files of the project folder, without the packages installed in it. */
  public static @NotNull GlobalSearchScope projectScope(@NotNull com.intellij.openapi.project.Project project) {
    // Unlike the platform's project scope, which follows the project's content roots and
    // exclusions, this stub decides by path alone: a file is in it when its path starts with the
    // base path and has no node_modules folder.
    String base = project.getBasePath() + "/";
    return new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return file.getPath().startsWith(base) && !file.getPath().contains("/node_modules/");
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return true;
      }

      @Override
      public boolean isSearchInLibraries() {
        return false;
      }
    };
  }

  @Override
  public boolean accept(@NotNull VirtualFile file) {
    return contains(file);
  }

  /** The files the filter accepts. */
  public static @NotNull GlobalSearchScope filter(@NotNull VirtualFileFilter filter) {
    return new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return filter.accept(file);
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return true;
      }

      @Override
      public boolean isSearchInLibraries() {
        return true;
      }
    };
  }

  public static @NotNull GlobalSearchScope notScope(@NotNull GlobalSearchScope scope) {
    return filter(file -> !scope.contains(file));
  }

  public static @NotNull GlobalSearchScope fileScope(@NotNull com.intellij.psi.PsiFile psiFile) {
    VirtualFile virtualFile = psiFile.getVirtualFile();
    return filter(file -> file.equals(virtualFile));
  }
}
