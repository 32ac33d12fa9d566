package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.config.JSConfig;
import com.intellij.lang.javascript.config.JSModuleResolution;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Map;

/**
 * A tsconfig.json or jsconfig.json with what it inherits through "extends". Paths it holds are resolved against
 * the config file that names them.
 */
public interface TypeScriptConfig extends JSConfig {
  /**
   * The folder of the config file. Relative paths that this file itself holds resolve against it.
   */
  @NotNull VirtualFile getConfigDirectory();

  /** The name the TypeScript service knows the config's project by: the config file's path. */
  @NotNull String getProjectName();

  /** Whether the config stands for a folder rather than being read from a file. */
  boolean isDirectoryBased();

  /**
   * True for jsconfig.json files, which allow JavaScript by default.
   */
  boolean isJSConfig();

  /** Accepts the files of "files" and the files the include patterns match, less the excluded ones. */
  @NotNull VirtualFileFilter getInclude();

  /** The files the config takes in by itself, before imports: see {@link #getInclude()}. */
  @NotNull Collection<VirtualFile> getRootFiles();

  /** The config files of "references". */
  @NotNull Collection<VirtualFile> getReferences();

  /** Whether this config file itself has "include". */
  boolean hasIncludesList();

  /** Whether this config file itself has "exclude". */
  boolean hasExcludeList();

  /** "include", or "**&#47;*" when neither "include" nor "files" is given. */
  @NotNull Collection<String> getIncludePatterns();

  /** "exclude", or node_modules, bower_components, jspm_packages and the out dir when it is not given. */
  @NotNull Collection<String> getExcludePatterns();

  boolean allowJs();

  /**
   * Whether compileOnSave is set anywhere along "extends". compileOnSave() alone cannot tell false
   * from unset.
   */
  boolean hasExplicitCompileOnSave();

  boolean compileOnSave();

  boolean resolveJsonModule();

  /**
   * strictNullChecks when it is set, else strict.
   */
  boolean strictNullChecks();

  /** "compilerOptions" as written, with the inherited ones under them. */
  @NotNull Map<String, Object> getRawCompilerOptions();

  /**
   * "baseUrl" resolved against the config that sets it; null when unset or not found.
   */
  @Nullable VirtualFile getBaseUrl();

  @Nullable VirtualFile getRootDirFile();

  @NotNull Collection<VirtualFile> getRootDirsFiles();

  /** "typeRoots", or every node_modules/@types from the config's folder up. */
  @NotNull Collection<VirtualFile> getTypeRoots();

  /** The absolute path of "outDir". */
  @Nullable String getOutDirectory();

  /** "moduleResolution", or the one "module" and "target" imply. */
  @NotNull JSModuleResolution getEffectiveResolution();
}
