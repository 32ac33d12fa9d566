/*
 * Static helpers for TypeScript configs, covering three jobs: finding the config that applies to a
 * file, editing tsconfig JSON, and building glob matchers from its patterns. Config lookups go
 * through TypeScriptConfigService for the file's project and return nothing while the project is
 * in dumb mode. Edits work on text: a JSON array's text is rebuilt with the new entry, parsed
 * again inside a throwaway object, and swapped into the PSI tree. Include and exclude patterns are
 * resolved against a config directory and expanded into variants. They are then joined into one
 * "glob:{...}" alternation for the default file system.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.config.JSConfigProvider;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConfigUtil {
  @Nullable
  public static String getProjectFileName(@Nullable PsiFile file) {
    // Uses the variant that drops jsconfig files, so a file governed only by a jsconfig gives null
    // here.
    TypeScriptConfig config = getConfigForPsiFile(file);
    return config != null ? getConfigProjectFileName(config) : null;
  }

  /** Calculates project name and returns it if file name is not "tsconfig.json" */
  @Nullable
  public static String getNonStandardProjectFileName(@Nullable PsiFile file) {
    final TypeScriptConfig config = getConfigForPsiFile(file);
    return getNonStandardProjectFileName(config);
  }

  @Nullable
  public static String getNonStandardProjectFileName(@Nullable TypeScriptConfig config) {
    // Null configs report false from isNonStandardName, so the NotNull getter is never reached
    // with null.
    return isNonStandardName(config) ? getConfigProjectFileName(config) : null;
  }

  @Nullable
  public static String getConfigProjectFileName(@NotNull TypeScriptConfig config) {
    return config.getProjectName();
  }

  @Nullable
  public static VirtualFile finDefaultTypesDirectory(@NotNull final VirtualFile context) {
    // Walks up from context to the nearest node_modules resolve root and returns its "@types"
    // child, or null when either is missing.
    final VirtualFile nodeModules = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(context);
    return nodeModules != null ? nodeModules.findChild("@types") : null;
  }

  public static String toLibraryName(@NotNull String rawName) {
    // Lower-cases first, so "ES6" maps to "es2015" and "DOM" comes back as "dom".
    rawName = StringUtil.toLowerCase(rawName);
    if (rawName.equals("es6")) return "es2015";
    if (rawName.equals("es7")) return "es2016";
    return rawName;
  }

  public static boolean isNonStandardName(@Nullable TypeScriptConfig config) {
    if (config == null) return false;
    return isNonStandardName(config.getConfigFile());
  }

  public static boolean isNonStandardName(@NotNull final VirtualFile configFile) {
    // Case-insensitive, so "TSConfig.json" counts as standard while "tsconfig.app.json" does not.
    return !configFile.getName().equalsIgnoreCase("tsconfig.json");
  }

  @Nullable
  private static JsonProperty getFilesProperty(Project project, TypeScriptConfig config) {
    final PsiFile file = PsiManager.getInstance(project).findFile(config.getConfigFile());
    return getProperty(file, "files");
  }

  @Nullable
  private static JsonProperty getIncludeProperty(Project project, TypeScriptConfig config) {
    final PsiFile file = PsiManager.getInstance(project).findFile(config.getConfigFile());
    return getProperty(file, "include");
  }

  @Nullable
  private static JsonProperty getProperty(@Nullable PsiFile file, @NotNull String propertyName) {
    if (file == null) return null;
    // Only the top-level object of the file is searched, so a property nested deeper is never
    // found.
    final JsonObject jsonObject = PsiTreeUtil.getChildOfType(file, JsonObject.class);
    if (jsonObject == null) return null;
    return jsonObject.findProperty(propertyName);
  }

  public static boolean addVirtualFileToConfigFiles(Project project, VirtualFile file, TypeScriptConfig config) {
    // Callers must hold a write action because the config's PSI is replaced below.
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    
    assert !config.isDirectoryBased();
    
    JsonProperty filesProperty = getFilesProperty(project, config);
    
    // Falls back to the "include" array when there is no "files" property; with neither, nothing
    // is changed and false is returned.
    if (filesProperty == null) {
      filesProperty = getIncludeProperty(project, config);
      if (filesProperty == null) return false;
    }

    
    final JsonArray filesArray = (JsonArray)filesProperty.getValue();
    if (filesArray == null) return false;

    // Builds a '/'-separated path from the config file to the target; null when no relative path
    // can be computed, and then nothing is written.
    final String path = VfsUtilCore.findRelativePath(config.getConfigFile(), file, '/');
    if (path == null) return false;

    // Success means the PSI replace returned an element.
    return addValueToJsonArray(project, filesArray, path) != null;
  }

  @Nullable
  public static PsiElement addValueToJsonArray(@NotNull Project project, @NotNull JsonArray value, @NotNull String toAdd) {
    final List<JsonValue> list = value.getValueList();
    final String text = value.getText();

    final StringBuilder builder = new StringBuilder(text);
    // The value goes before the last ']', so the existing entries keep their text and formatting.
    final int i = text.lastIndexOf("]");
    // A comma is prepended only when the array already has entries: ["a.ts"] plus b.ts gives
    // ["a.ts","b.ts"], while [] gives ["b.ts"]; the value is inserted verbatim between quotes.
    builder.insert(i, (list.isEmpty() ? "" : ",") + "\"" + toAdd + "\"");

    // The whole array element is swapped for the newly parsed one, so callers should use the
    // returned element rather than the old value.
    return value.replace(createJSONAndGetPropertyValue(project, builder.toString()));
  }

  @NotNull
  private static JsonValue createJSONAndGetPropertyValue(@NotNull Project project, @NotNull String propertyValue) {
    // The placeholder name only exists so the array text can be parsed as a property value; the
    // wrapping object is thrown away.
    final String tempName = "tempName";
    final JsonProperty property = createJsonProperty(project, tempName, propertyValue, false);
    return Objects.requireNonNull(property.getValue());
  }

  @NotNull
  public static JsonProperty createJsonProperty(@NotNull Project project,
                                                @NotNull String propertyName,
                                                @NotNull String propertyValue,
                                                boolean withComma) {
      // For name "tempName" and value ["x"], this builds { "tempName":["x"] }, or {
      // "tempName":["x"], } when withComma is set.
      String json = String.format("{ \"" + propertyName + "\":%s" + (withComma ? "," : "") + " }", propertyValue);
      final PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(JsonLanguage.INSTANCE, json);
      // Throws NullPointerException if the text does not parse to a top-level property with that
      // name.
      return Objects.requireNonNull(getProperty(psiFile, propertyName));
  }

  public static boolean strictNullChecks(@Nullable PsiElement context) {
    // A null or invalidated element yields false without asking the dialect handler.
    if (context == null || !context.isValid()) return false;
    return JSDialectSpecificHandlersFactory.forElement(context).strictNullChecks(context);
  }

  @Nullable
  public static String getOutDirectory(@NotNull VirtualFile baseFile, @Nullable String relativeOrAbsolutePath) {
    final VirtualFile file = getOutDirectoryFile(baseFile, relativeOrAbsolutePath);
    return file == null ? null : file.getCanonicalPath();
  }

  @Nullable
  public static VirtualFile getOutDirectoryFile(@NotNull VirtualFile baseFile, @Nullable String relativeOrAbsolutePath) {
    if (StringUtil.isEmpty(relativeOrAbsolutePath)) return null;
    // Absolute paths are looked up directly in baseFile's file system, ignoring baseFile's
    // location.
    if (FileUtil.isAbsolute(relativeOrAbsolutePath)) {
      return baseFile.getFileSystem().findFileByPath(relativeOrAbsolutePath);
    }

    // A relative path is normalized with FileUtil.toCanonicalPath, split into segments, and
    // resolved segment by segment from baseFile.
    return VfsUtil.findRelativeFile(baseFile, ArrayUtilRt.toStringArray(FileUtil.splitPath(FileUtil.toCanonicalPath(relativeOrAbsolutePath))));
  }

  @Nullable
  public static TypeScriptConfig getConfigForPsiFile(@Nullable PsiFile file) {
    return getConfigForPsiFile(file, false);
  }

  @Nullable
  public static TypeScriptConfig getConfigForPsiFile(@Nullable PsiFile psiFile, boolean includeJSConfig) {
    if (psiFile != null) {
      // Maps a copy or injected file back to its original so the lookup uses the real virtual
      // file.
      psiFile = psiFile.getOriginalFile();
    }
    if (psiFile == null || DumbService.isDumb(psiFile.getProject())) return null;
    // A config file itself answers with its own config; tryCast gives null when that config is not
    // a TypeScriptConfig.
    if (psiFile instanceof JSConfigProvider) {
      JSConfigProvider providerFile = (JSConfigProvider)psiFile;
      return ObjectUtils.tryCast(providerFile.getJSConfig(), TypeScriptConfig.class);
    }

    final VirtualFile file = psiFile.getOriginalFile().getViewProvider().getVirtualFile();
    final Project project = psiFile.getProject();

    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    TypeScriptConfig config = service.getPreferableJSConfig(file);
    // A jsconfig result is hidden unless includeJSConfig is set.
    if (!includeJSConfig && config != null && config.isJSConfig()) {
      return null;
    }
    return config;
  }

  @Nullable
  public static TypeScriptConfig getConfigForFile(@Nullable Project project, @NotNull VirtualFile file) {
    // The read-access assertion runs before the null-project check, so even a call with a null
    // project must hold read access.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (project == null) return null;

    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    return service.getPreferableConfig(file);
  }

  public static boolean configGraphIncludesFile(@NotNull Project project,
                                                @NotNull VirtualFile file,
                                                @NotNull VirtualFile tsConfigFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    TypeScriptConfig tsConfig = service.parseConfigFile(tsConfigFile);
    // A file that fails to parse as a config gives false without querying the config graph.
    return tsConfig != null && service.configGraphIncludesFile(file, tsConfig);
  }

  @Nullable
  public static VirtualFile getParentConfigWithName(@Nullable VirtualFile file, @NotNull String name) {
    if (file == null) return null;

    // Searching starts at the file itself if it is a directory, otherwise at its parent; for
    // /a/b/c.ts it checks /a/b, then /a, then /.
    VirtualFile toSearch = file.isDirectory() ? file : file.getParent();
    while (toSearch != null && toSearch.isValid()) {
      VirtualFile child = toSearch.findChild(name);
      if (child != null) return child;
      toSearch = toSearch.getParent();
    }
    return null;
  }

  @Nullable
  public static PathMatcher getExcludeMatchers(@NotNull TypeScriptConfig config) {
    // The base directory comes from the config chosen by getEffectiveConfig for the predicate, but
    // the patterns are always read from config itself; exclude patterns may end in "**".
    TypeScriptConfig effectiveConfig = getEffectiveConfig(config, TypeScriptConfig::hasExcludeList);
    Collection<String> patterns = config.getExcludePatterns();
    return getMatcher(effectiveConfig, patterns, true);
  }

  @Nullable
  public static PathMatcher getIncludeMatchers(@NotNull TypeScriptConfig config) {
    TypeScriptConfig effectiveConfig = getEffectiveConfig(config, TypeScriptConfig::hasIncludesList);
    Collection<String> patterns = config.getIncludePatterns();
    return getMatcher(effectiveConfig, patterns, false);
  }

  @NotNull
  private static TypeScriptConfig getEffectiveConfig(@NotNull TypeScriptConfig config, Condition<TypeScriptConfig> check) {
    if (config instanceof TypeScriptExtendedConfig) {
      return ((TypeScriptExtendedConfig)config).getEffectiveConfig(check::value);
    }
    return config;
  }

  public static boolean areIncludePatternsInsideConfigDirectory(@NotNull TypeScriptConfig config) {
    TypeScriptConfig effectiveConfig = getEffectiveConfig(config, TypeScriptConfig::hasIncludesList);
    VirtualFile effectiveDirectory = effectiveConfig.getConfigDirectory();
    // If the include list is taken from a config in another directory, the patterns are not
    // treated as inside this one.
    if (!effectiveDirectory.equals(config.getConfigDirectory())) return false;
    Collection<String> patterns = config.getIncludePatterns();
    for (String pattern : patterns) {
      // An absolute pattern or one starting with ".." may reach outside the config directory.
      if (JSPathMappingsUtil.isAbsolutePath(pattern) || pattern.startsWith("..")) return false;
    }
    return true;
  }

  public static boolean areExcludePatternsContainNodeModules(@NotNull TypeScriptConfig config) {
    Collection<String> patterns = config.getExcludePatterns();
    for (String pattern : patterns) {
      if (pattern.equals("node_modules")) return true;
    }
    return false;
  }

  @Nullable
  private static PathMatcher getMatcher(@NotNull TypeScriptConfig config, @NotNull Collection<String> patterns, boolean allowTrailingRecursion) {
    return getMatcher(config.getConfigDirectory(), patterns, allowTrailingRecursion);
  }

  @Nullable
  public static PathMatcher getMatcher(@NotNull VirtualFile baseDir, @NotNull Collection<String> patterns, boolean allowTrailingRecursion) {
    final String tsConfigDirectoryPath = baseDir.getPath();

    final List<String> patternList = new ArrayList<>();

    String invalidTrailingRecursionPattern = ".*(^|/)\\*\\*/?$";
    String invalidDotDotAfterRecursiveWildcardPattern = ".*(^|/)\\*\\*/(.*/)?\\.\\.($|/\\*?).*";

    for (String pattern : patterns) {
      // Because && binds tighter than ||, the trailing-"**" check applies only when it is
      // disallowed, but ".." after "**" is always rejected; one bad pattern makes the whole result
      // null.
      if (!allowTrailingRecursion && pattern.matches(invalidTrailingRecursionPattern) ||
          pattern.matches(invalidDotDotAfterRecursiveWildcardPattern)) {
        return null;
      }
      // Each pattern is resolved against the config directory unless it is absolute. Braces are
      // then escaped so they cannot break the enclosing {...} alternation.
      String stringPath = escapeGlobPattern(
        JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(
          tsConfigDirectoryPath,
          pattern
        )
      );

      preprocessPatterns(patternList, stringPath);
    }
    // Returns null when no patterns are given, not a matcher that matches nothing.
    if (patternList.isEmpty()) return null;

    final FileSystem fs = FileSystems.getDefault();
    final String result = "glob:{" + String.join(",", patternList) + "}";
    try {
      return fs.getPathMatcher(result);
    } catch (ProcessCanceledException e) {
      throw e;
    } catch (Exception e) {
      Logger.getInstance(TypeScriptConfigUtil.class).error(e);
      final Path path = Paths.get(tsConfigDirectoryPath);
      // On an unparsable glob the error is logged, and the fallback matches every path under the
      // config directory.
      return candidate -> candidate.startsWith(path);
    }
  }

  private static void preprocessPatterns(@NotNull List<String> patternList, @NotNull String stringPath) {
    patternList.add(stringPath);

    if (!stringPath.endsWith("*")) {
      patternList.add(stringPath + "/**");
    }

    final String withoutRecursiveWildcards = StringUtil.replace(stringPath, "/**", "");
    patternList.add(withoutRecursiveWildcards);
    if (!withoutRecursiveWildcards.endsWith("*")) {
      patternList.add(withoutRecursiveWildcards + "/**");
    }
  }

  @NotNull
  private static String escapeGlobPattern(@NotNull String pattern) {
    // Braces are the glob's alternation characters, and every pattern is joined inside one {...}
    // group.
    return pattern.replace("{", "\\{").replace("}", "\\}");
  }

  @Nullable
  public static PathMatcher getPathMatcher(@NotNull Collection<String> rawPaths) {
    // Unlike getMatcher, the raw paths are used as given: they are not resolved against a
    // directory and braces are not escaped.
    if (rawPaths.isEmpty()) return null;

    final FileSystem fs = FileSystems.getDefault();
    final List<String> patternList = new ArrayList<>();
    rawPaths.forEach(el -> preprocessPatterns(patternList, el));

    final String result = "glob:{" + String.join(",", patternList) + "}";
    try {
      return fs.getPathMatcher(result);
    } catch (ProcessCanceledException e) {
      throw e;
    } catch (Exception e) {
      Logger.getInstance(TypeScriptConfigUtil.class).warn(e);
      // Falls back to matching nothing and logs only a warning, unlike getMatcher's
      // match-everything-under-the-directory fallback.
      return path -> false;
    }
  }

  public static boolean allowJS(@Nullable PsiFile file) {
    final TypeScriptConfig config = getConfigForPsiFile(file);
    // Files with no applicable TypeScript config, including those covered only by a jsconfig,
    // report false.
    if (config == null) return false;
    return config.allowJs();
  }

  @NotNull
  public static List<VirtualFile> getRootConfigFiles(@NotNull Project project) {
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    return service.getRootConfigFiles();
  }
}
