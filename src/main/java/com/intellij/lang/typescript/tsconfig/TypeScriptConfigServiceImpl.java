/*
 * Decides which tsconfig (or jsconfig) governs a file and which files that file may see.
 * `isAccessible` goes through `getAccessScope` to `getFilterId`, which picks a library id set or
 * the import graph of the preferable config. `isAccessible` caches its answers per pair of file
 * ids. `getPreferableConfig` finds a file's config by walking up from its directory, first through
 * `tsconfig.json` and its references, then through config names registered for the config file
 * type, and it caches the config file per file id. Both caches are rebuilt empty when the type
 * invalidation dependency or the virtual file system changes. `afterUpdate` bumps the shared
 * tracker, queues a library update and notifies the listeners added through `addConfigListener`.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.concurrency.ConcurrentCollectionFactory;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.config.JSConfigService;
import com.intellij.lang.javascript.config.graph.JSConfigGraphCache;
import com.intellij.lang.javascript.config.graph.JSImportGraph;
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.javascript.library.typings.TypeScriptExternalDefinitionsRegistry;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.modules.TypeScriptNodeSearchProcessor;
import com.intellij.lang.typescript.resolve.GlobalSearchScopeWithIdFilter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.ex.FileTypeManagerEx;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.openapi.vfs.newvfs.impl.StubVirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ConcurrentIntObjectMap;
import com.intellij.util.containers.ContainerUtil;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.sequences.SequencesKt;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConfigServiceImpl implements TypeScriptConfigService, JSConfigService {

  /**
   * Marker kept in the file-to-config cache when a lookup found no config. It lets a cached "no
   * config" be told apart from a missing entry, so the search is not repeated.
   */
  public static final VirtualFile NO_CONFIG = new StubVirtualFile() {
    @Override
    public String toString() {
      return "NO_CONFIG";
    }
  };

  @NotNull
  private final Project myProject;
  /**
   * Two-level cache of access answers: scope file id, then referenced file id, then the result.
   * The outer map has soft values, so rows may be dropped under memory pressure and are then
   * recomputed.
   */
  @NotNull
  private final CachedValue<ConcurrentIntObjectMap<ConcurrentIntObjectMap<Boolean>>> myFilesMappings;

  /**
   * Counted up only in `afterUpdate` and exposed through `getTracker`, so cached data that depends
   * on it is invalidated after config updates.
   */
  private final SimpleModificationTracker myVirtualConfigFilesTracker = new SimpleModificationTracker();

  @Nullable
  private final TypeScriptConfigLibraryUpdater myUpdater;
  @NotNull
  private final JSConfigGraphCache myConfigGraphCache;

  /**
   * Copy-on-write list, so `afterUpdate` can iterate over it while listeners are added or removed
   * by Disposer callbacks on other threads.
   */
  private final Collection<TypeScriptConfigListener> myListeners = ContainerUtil.createLockFreeCopyOnWriteList();

  @NotNull
  private final PsiManager myManager;
  private final TypeScriptLibraryProvider myLibraryProvider;

  /**
   * Maps a file id to its chosen config file, or to NO_CONFIG when the search found none.
   */
  private final CachedValue<ConcurrentIntObjectMap<VirtualFile>> myFileToConfig;

  public TypeScriptConfigServiceImpl(@NotNull Project project) {
    myProject = project;
    myUpdater = project.getService(TypeScriptConfigLibraryUpdater.class);
    myConfigGraphCache = JSConfigGraphCache.getService(project);
    myManager = PsiManager.getInstance(project);
    myLibraryProvider = TypeScriptLibraryProvider.getService(project);
    // Each provider call yields a fresh empty map and is not value-tracked. When either dependency
    // changes, every cached entry is discarded at once rather than one by one.
    myFilesMappings =
      CachedValuesManager.getManager(myProject).createCachedValue(
        () -> CachedValueProvider.Result.create(ConcurrentCollectionFactory.createConcurrentIntObjectSoftValueMap(),
                                                JSTypeUtils.getTypeInvalidationDependency(),
                                                VirtualFileManager.getInstance()
        ), false
      );
    myFileToConfig =
      CachedValuesManager.getManager(myProject).createCachedValue(
        () -> CachedValueProvider.Result.create(ConcurrentCollectionFactory.createConcurrentIntObjectSoftValueMap(),
                                                JSTypeUtils.getTypeInvalidationDependency(),
                                                VirtualFileManager.getInstance()
        ), false
      );
  }

  /**
   * Always returns true, so the check in `isAccessible` never takes the early return on this flag.
   */
  public boolean isEnabled() {
    return true;
  }

  @Override
  public boolean isAccessible(@NotNull VirtualFile scope, @NotNull VirtualFile referenced) {
    // An injected fragment is replaced by its host file, so the fragment shares the host's cache
    // row and answers.
    if (scope instanceof VirtualFileWindow) {
      scope = ((VirtualFileWindow)scope).getDelegate();
    }

    // A file can always see itself; this is answered before the dumb-mode check and without
    // touching the cache.
    if (scope.equals(referenced)) {
      return true;
    }

    // While indexes are unavailable, every file is reported accessible and nothing is cached, so
    // no answer computed without graphs is kept.
    if (!isEnabled() || DumbService.isDumb(myProject)) {
      return true;
    }

    // Files without an id cannot be cache keys; their answer is computed again on every call.
    if (!(scope instanceof VirtualFileWithId && referenced instanceof VirtualFileWithId)) {
      return isAccessibleImpl(scope, referenced);
    }

    ConcurrentIntObjectMap<ConcurrentIntObjectMap<Boolean>> filesRefsMap = myFilesMappings.getValue();

    int scopeId = ((VirtualFileWithId)scope).getId();
    ConcurrentIntObjectMap<Boolean> scopeFileMap = filesRefsMap.get(scopeId);
    if (scopeFileMap == null) {
      scopeFileMap = ConcurrentCollectionFactory.createConcurrentIntObjectMap();
      // If another thread installed a row for this scope first, putIfAbsent returns it and that
      // row is used, so both threads record into the same map.
      ConcurrentIntObjectMap<Boolean> prevValue = filesRefsMap.putIfAbsent(scopeId, scopeFileMap);
      if (prevValue != null) {
        scopeFileMap = prevValue;
      }
    }

    int refId = ((VirtualFileWithId)referenced).getId();
    Boolean value = scopeFileMap.get(refId);
    // Two threads that miss at once both compute the answer; the later put overwrites the earlier
    // one with an equal value.
    if (value == null) {
      value = isAccessibleImpl(scope, referenced);
      scopeFileMap.put(refId, value);
    }
    return value;
  }

  @Override
  @NotNull
  public Condition<VirtualFile> getAccessScope(@NotNull VirtualFile scope) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // In dumb mode direct callers get a scope that rejects every file. `isAccessible` never
    // reaches this branch, because it returns true first.
    if (DumbService.isDumb(myProject)) {
      return Conditions.alwaysFalse();
    }

    IntPredicate filterId = getFilterId(scope);
    return (file) -> filterId.contains(JSImportGraph.getFileId(file));
  }

  @Override
  @NotNull
  public IntPredicate getFilterId(@NotNull VirtualFile scope) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    if (DumbService.isDumb(myProject)) {
      return (el) -> false;
    }

    // The checks run in order and the first match decides. If the scope file is in the first
    // library id set, only that set is visible. If it is in the second set, only that set is
    // visible. Otherwise the config graph plus the effective libraries are visible.
    int currentFileId = JSImportGraph.getFileId(scope);

    IntSet ids = myLibraryProvider.getLibrariesIds(true);
    if (ids.contains(currentFileId)) {
      return ids::contains;
    }

    IntSet customIds = myLibraryProvider.getLibrariesIds(false);
    if (customIds.contains(currentFileId)) {
      return customIds::contains;
    }

    IntSet libraries = myLibraryProvider.getEffectiveLibrariesIds();
    JSImportGraph preferableGraph = getPreferableIncludeParentGraph(scope);
    // When no config's graph contains the scope file, the fallbacks run in order: the typings
    // scope if one exists, then everything for files in the project library scope, and finally the
    // graph built for the file itself.
    if (preferableGraph == null) {
      IntPredicate typingsScope = TypeScriptExternalDefinitionsRegistry.Companion.getTypingsScope(scope);
      if (typingsScope != null) {
        return typingsScope;
      }

      if (ProjectScope.getLibrariesScope(myProject).accept(scope)) {
        return (el) -> true;
      }
      preferableGraph = myConfigGraphCache.getGraph(scope);
    }

    JSImportGraph graph = preferableGraph;
    // The graph is initialized before the predicate captures it, so later `containsId` calls query
    // a built graph.
    graph.initialize();
    // An id passes if it is an effective library or a node of the graph. For example, a bundled
    // library file is visible even though no import leads to it.
    return (id) -> libraries.contains(id) || graph.containsId(id);
  }

  private boolean isAccessibleImpl(@NotNull VirtualFile scope, @NotNull VirtualFile file) {
    return getAccessScope(scope).value(file);
  }

  @Override
  @NotNull
  public Condition<VirtualFile> getIsInGraphCondition(@NotNull VirtualFile scope) {
    // Unlike `getFilterId`, this has no dumb-mode check and no library or typings fallback; it
    // tests membership in the preferred or per-file graph only.
    JSImportGraph preferableGraph = getPreferableIncludeParentGraph(scope);
    JSImportGraph graph = preferableGraph != null ? preferableGraph : myConfigGraphCache.getGraph(scope);
    return graph::containsFile;
  }

  @Override
  @Nullable
  public TypeScriptConfig getPreferableConfig(@Nullable VirtualFile scopeFile) {
    // A null or invalid file yields null and leaves the cache untouched.
    if (scopeFile == null || !scopeFile.isValid()) return null;

    ConcurrentIntObjectMap<VirtualFile> map = myFileToConfig.getValue();
    int id = JSImportGraph.getFileId(scopeFile);
    VirtualFile file = map.get(id);
    if (file != null) {
      // A cache hit still goes through `parseConfigFile`, which draws on `parseAndCacheConfig`'s
      // own cache instead of returning a stored config object.
      return file == NO_CONFIG ? null : parseConfigFile(file);
    }

    TypeScriptConfig config = getPreferableConfigImpl(scopeFile);
    // A failed search is stored as NO_CONFIG, so later calls for the same id skip the directory
    // walk.
    map.put(id, config == null ? NO_CONFIG : config.getConfigFile());
    return config;
  }

  @Nullable
  private TypeScriptConfig getPreferableConfigImpl(@NotNull VirtualFile scopeFile) {
    // Starts with the nearest config set. The first parsed config whose graph includes the file
    // wins. If none does, the search restarts from the directory above the one holding the set's
    // first config. For example, if /a/b/tsconfig.json does not include /a/b/x.ts, the next search
    // starts at /a.
    Collection<? extends VirtualFile> preferableConfigs = getNearestParentTsConfigs(myProject, scopeFile, false);

    while (!preferableConfigs.isEmpty()) {
      ProgressManager.checkCanceled();
      for (VirtualFile preferableConfig : preferableConfigs) {
        TypeScriptConfig config = parseConfigFile(preferableConfig);
        if (config == null) continue;

        if (!configGraphIncludesFile(scopeFile, config)) {
          continue;
        }
        return config;
      }

      VirtualFile anyConfig = ContainerUtil.getFirstItem(preferableConfigs);
      VirtualFile parentDirectory = ObjectUtils.doIfNotNull(anyConfig.getParent(), file -> file.getParent());
      // The walk ends at the file system root, and the method then returns null.
      if (parentDirectory == null) {
        break;
      }
      preferableConfigs = getNearestParentTsConfigs(myProject, parentDirectory, false);
    }
    return null;
  }

  @Override
  public boolean configGraphIncludesFile(@NotNull VirtualFile file, @NotNull TypeScriptConfig tsConfig) {
    return myConfigGraphCache.isConfigInclude(file, tsConfig);
  }

  @Nullable
  private JSImportGraph getPreferableIncludeParentGraph(@NotNull VirtualFile scopeFile) {
    TypeScriptConfig config = getPreferableConfig(scopeFile);
    return config != null ? getIncludeGraph(scopeFile, config) : null;
  }

  @Nullable
  private JSImportGraph getIncludeGraph(@NotNull VirtualFile scopeFile, @NotNull TypeScriptConfig config) {
    JSImportGraph graph = myConfigGraphCache.getGraph(config);
    graph.initialize(true);
    // The graph is returned only if it contains the scope file, so a config that does not cover
    // the file yields null and callers fall back.
    if (isGraphIncludeFile(graph, scopeFile)) {
      return graph;
    }
    return null;
  }

  @Override
  @Nullable
  public TypeScriptConfig getPreferableJSConfig(@NotNull VirtualFile scopeFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    TypeScriptConfig tsConfig = getPreferableConfig(scopeFile);
    if (tsConfig != null) {
      return tsConfig;
    }
    // The jsconfig.json fallback is tried only when no tsconfig applies, and it is accepted only
    // if its graph includes the file.
    VirtualFile parent = TypeScriptConfigUtil.getParentConfigWithName(scopeFile, "jsconfig.json");
    TypeScriptConfig config = parseConfigFile(parent);
    if (config == null) {
      return null;
    }
    if (configGraphIncludesFile(scopeFile, config)) {
      return config;
    }
    return null;
  }

  private static boolean isGraphIncludeFile(@NotNull JSImportGraph graph, @NotNull VirtualFile scopeFile) {
    return graph.containsFile(scopeFile);
  }

  @Override
  @Nullable
  public TypeScriptConfig parseConfigFile(@Nullable VirtualFile file) {
    return TypeScriptConfigBase.parseAndCacheConfig(file, myManager);
  }

  @Override
  @NotNull
  public ModificationTracker getTracker() {
    return myVirtualConfigFilesTracker;
  }

  @Override
  public boolean isImplicitIncludedNodeModulesFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull VirtualFile topDirectory) {
    return isImplicitIncludedNodeModulesFile(myManager, file, topDirectory);
  }

  public static boolean isImplicitIncludedNodeModulesFile(@NotNull PsiManager psiManager,
                                                          @NotNull VirtualFile file,
                                                          @NotNull VirtualFile topDirectory) {
    // Every file under a types directory counts as included.
    if (NodeModuleUtil.isTypesDir(topDirectory)) {
      return true;
    }
    // otherwise the file is included only if it is the package's resolved entry point
    PsiFile psiFile = psiManager.findFile(file);
    // Non-JavaScript files, CommonJS modules and files that declare an external TypeScript module
    // count as included without resolving the package entry point.
    if (!(psiFile instanceof JSFile) ||
        ((JSFile)psiFile).isCommonJSModule() ||
        hasExternalTypeScriptModule(psiFile)) {
      return true;
    }

    VirtualFile result = JSExactFileReference.resolveForNpmPackages(topDirectory, TypeScriptNodeSearchProcessor.TS_PROCESSOR);
    return file.equals(result);
  }

  private static boolean hasExternalTypeScriptModule(@Nullable PsiFile psiFile) {
    // A missing PSI file has no modules, so the result is false.
    if (psiFile == null) {
      return false;
    }
    return JSStubBasedPsiTreeUtil.getFilteredFileOrModuleChildrenStream(psiFile,
                                                                        JSExtendedLanguagesTokenSetProvider.TYPESCRIPT_MODULES,
                                                                        TypeScriptModule.class)
      .anyMatch(TypeScriptModule::isExternal);
  }

  @Override
  @NotNull
  public Set<VirtualFile> getIncludedFiles(@NotNull VirtualFile file) {
    // Uses the graph cached for the file itself, not for a config.
    JSImportGraph graph = myConfigGraphCache.getGraph(file);
    return graph.getNodes();
  }

  @Override
  @Nullable
  public TypeScriptConfig getPreferableOrParentConfig(@Nullable VirtualFile scopeFile) {
    if (scopeFile == null) {
      return null;
    }
    TypeScriptConfig configForFile = getPreferableConfig(scopeFile);
    if (configForFile == null) {
      // Fallback when no config's graph includes the file: the first nearest config is parsed and
      // returned without any inclusion check.
      return parseConfigFile(ContainerUtil.getFirstItem(getNearestParentTsConfigs(myProject, scopeFile, false)));
    }
    return configForFile;
  }

  @Override
  @Nullable
  public TypeScriptConfig getDirectIncludePreferableConfig(@Nullable VirtualFile scopeFile) {
    if (scopeFile == null) {
      return null;
    }
    // Only the config's include patterns are tested, not its import graph. The first config in
    // search order that accepts the file wins.
    Collection<? extends VirtualFile> configFiles = getNearestParentTsConfigs(myProject, scopeFile, false);
    for (VirtualFile file : configFiles) {
      TypeScriptConfig config = parseConfigFile(file);
      if (config == null) continue;
      if (config.getInclude().accept(scopeFile)) {
        return config;
      }
    }
    return null;
  }

  @Override
  @NotNull
  public List<VirtualFile> getRootConfigFiles() {
    // Each content root is checked only in its own directory (`checkCurrentDirectoryOnly` true).
    // Referenced configs of any `tsconfig.json` found there are added as well.
    return StreamEx.of(ProjectRootManager.getInstance(myProject).getContentRoots())
      .map(el -> getNearestParentTsConfigs(myProject, el, true))
      .<VirtualFile>flatMap(el -> el.stream())
      .toImmutableList();
  }

  @Override
  @NotNull
  public GlobalSearchScope createConfigScope(@NotNull TypeScriptConfig config) {
    JSImportGraph graph = myConfigGraphCache.getGraph(config);
    // The scope claims module content and libraries, and membership is decided only by whether the
    // file's id is in the config's graph. The wrapper applies the same id test.
    GlobalSearchScope graphScope = new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return graph.containsId(JSImportGraph.getFileId(file));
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
    return new GlobalSearchScopeWithIdFilter(graphScope, graph::containsId);
  }

  /**
   * This overload skips the `tsconfig.json`-with-references search and goes straight to the
   * file-type association search.
   */
  @Deprecated(forRemoval = true)
  public static Collection<? extends VirtualFile> getNearestParentTsConfigs(@Nullable VirtualFile fileOrDirectory,
                                                                            boolean checkCurrentDirectoryOnly) {
    return getNearestNonDefaultParentTsConfigs(fileOrDirectory, checkCurrentDirectoryOnly);
  }

  @NotNull
  public static Collection<? extends VirtualFile> getNearestParentTsConfigs(@NotNull Project project,
                                                                            @Nullable VirtualFile fileOrDirectory,
                                                                            boolean checkCurrentDirectoryOnly) {
    if (fileOrDirectory == null || !fileOrDirectory.isValid()) {
      return Collections.emptyList();
    }

    // A file is searched from its containing directory. A directory, or any argument when
    // `checkCurrentDirectoryOnly` is set, is searched from itself.
    VirtualFile dirToCheck = checkCurrentDirectoryOnly || fileOrDirectory.isDirectory() ? fileOrDirectory : fileOrDirectory.getParent();

    VirtualFile nearestProjectFile = null;
    // Stops at the first directory that holds a `tsconfig.json`. With `checkCurrentDirectoryOnly`,
    // only one directory is examined.
    while (dirToCheck != null) {
      if (nearestProjectFile != null) {
        break;
      }
      ProgressManager.checkCanceled();
      nearestProjectFile = dirToCheck.findChild("tsconfig.json");
      if (checkCurrentDirectoryOnly) {
        break;
      }

      dirToCheck = dirToCheck.getParent();
    }

    // The result lists the found `tsconfig.json` first, then its references depth-first in
    // insertion order. If no `tsconfig.json` exists up to the root, the search falls back to
    // association-based matching.
    if (nearestProjectFile != null) {
      Set<VirtualFile> result = new LinkedHashSet<>();
      addConfigWithReferences(nearestProjectFile, result, PsiManager.getInstance(project));
      return result;
    }
    return getNearestNonDefaultParentTsConfigs(fileOrDirectory, checkCurrentDirectoryOnly);
  }

  private static void addConfigWithReferences(VirtualFile configFile, Set<VirtualFile> result, PsiManager psiManager) {
    // Set.add returning false stops repeats and reference cycles. For example, if A references B
    // and B references A, the result is A then B.
    if (!result.add(configFile)) return;
    TypeScriptConfig config = TypeScriptConfigBase.parseAndCacheConfig(configFile, psiManager);
    if (config != null) {
      for (VirtualFile ref : config.getReferences()) {
        addConfigWithReferences(ref, result, psiManager);
      }
    }
  }

  private static Collection<? extends VirtualFile> getNearestNonDefaultParentTsConfigs(@Nullable VirtualFile fileOrDirectory,
                                                                                       boolean checkCurrentDirectoryOnly) {
    if (fileOrDirectory == null || !fileOrDirectory.isValid()) {
      return Collections.emptyList();
    }

    // As in the tsconfig.json search, a file is searched from its containing directory and a
    // directory from itself. With checkCurrentDirectoryOnly the argument is taken as the directory.
    VirtualFile dirToCheck = checkCurrentDirectoryOnly || fileOrDirectory.isDirectory() ? fileOrDirectory : fileOrDirectory.getParent();

    Collection<VirtualFile> result = null;

    // Exact-name matchers are checked with direct `findChild` lookups. The other matchers require
    // scanning every child of each directory.
    List<FileNameMatcher> matchers = FileTypeManagerEx.getInstanceEx().getAssociations(TypeScriptConfigFileType.INSTANCE);
    List<String> exactNames = new ArrayList<>();
    List<FileNameMatcher> other = new ArrayList<>();
    for (FileNameMatcher matcher : matchers) {
      if (matcher instanceof ExactFileNameMatcher) {
        exactNames.add(((ExactFileNameMatcher)matcher).getFileName());
        continue;
      }
      other.add(matcher);
    }

    while (dirToCheck != null) {
      ProgressManager.checkCanceled();

      // All matches in one directory are collected. A file matched by several matchers is added
      // more than once; `distinct` in `sortConfigFilesByNamePriority` removes the repeats.
      for (String name : exactNames) {
        VirtualFile candidate = dirToCheck.findChild(name);
        if (candidate != null) {
          if (result == null) {
            result = new SmartList<>();
          }
          result.add(candidate);
        }
      }

      if (!other.isEmpty()) {
        for (VirtualFile candidate : dirToCheck.getChildren()) {
          if (candidate.isDirectory()) continue;
          for (FileNameMatcher matcher : other) {
            if (matcher.acceptsCharSequence(candidate.getName())) {
              if (result == null) {
                result = new SmartList<>();
              }
              result.add(candidate);
            }
          }
        }
      }
      // The nearest directory with any match ends the walk. If all of its matches are filtered out
      // by name, the result is empty and parent directories are not searched.
      if (result != null) {
        return sortConfigFilesByNamePriority(result);
      }
      if (checkCurrentDirectoryOnly) {
        return Collections.emptyList();
      }

      dirToCheck = dirToCheck.getParent();
    }

    return ContainerUtil.emptyList();
  }

  public void afterUpdate(@NotNull Collection<VirtualFile> configs) {
    // The tracker is bumped before listeners run, so a listener that reads `getTracker` sees the
    // new count. Each listener is called once per changed config.
    myVirtualConfigFilesTracker.incModificationCount();
    if (myUpdater != null) {
      myUpdater.queueToUpdate();
    }
    for (TypeScriptConfigListener listener : myListeners) {
      for (VirtualFile config : configs) {
        listener.changed(config);
      }
    }
  }

  @Override
  public void addConfigListener(@NotNull TypeScriptConfigListener listener, @NotNull Disposable parent) {
    myListeners.add(listener);
    // The listener stays registered until its parent disposable is disposed.
    Disposer.register(parent, () -> myListeners.remove(listener));
  }

  // config file name -> sort rank; unknown names sort after all of these
  private final static Map<String,Integer> priority = MapsKt.toMap(
    SequencesKt.mapIndexed(
      SequencesKt.sequenceOf(
        "tsconfig.json",
        "tsconfig.editor.json",
        "tsconfig.app.json",
        "tsconfig.lib.json",
        "tsconfig.spec.json",
        "tsconfig.e2e.json",
        "tsconfig.test.json"
      ),
      (index, name) -> new Pair<>(name, index)
    )
  );

  /**
   * Config files with these names are dropped from association-based search results.
   */
  private final static Set<String> disallowList = Set.of("tsconfig.base.json");

  /**
   * Unlisted names get rank `priority.size()`, which is 7. For example, [tsconfig.spec.json,
   * custom.json, tsconfig.json] has ranks 4, 7 and 0 and sorts to tsconfig.json,
   * tsconfig.spec.json, custom.json. The sort is stable, so equal ranks keep their search order.
   */
  private static @NotNull List<VirtualFile> sortConfigFilesByNamePriority(@NotNull Collection<VirtualFile> virtualFiles) {
    return StreamEx.of(virtualFiles)
      .distinct()
      .filter(it -> !disallowList.contains(it.getName()))
      .sorted(Comparator.comparing(
        (VirtualFile file) -> priority.getOrDefault(file.getName(), priority.size()))
      )
      .toList();
  }
}
