/*
 * Maps each TypeScript module to the augmentation modules that extend it, cached per scope
 * element. getModuleAugmentations picks the scope (a tsconfig file, the file itself, or a
 * package.json outside node_modules) and builds one map for that scope. To build it, it collects
 * all augmentation modules and resolves each to its targets through resolveAugmentation.
 * resolveAugmentation also follows `export * from` chains to modules that declare an augmented
 * name. getAugmentations merges results for several modules.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSStubSafeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootModificationTracker;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptAugmentationUtil {

  /**
   * Holds, per scope element, the unfiltered map from each augmented module to the augmentation
   * modules that target it.
   */
  public static final Key<CachedValue<Map<PsiElement, Collection<PsiElement>>>> KEY =
    Key.create("module.aug.non.filtered");

  public static @NotNull Collection<@NotNull PsiElement> getModuleAugmentations(@NotNull final PsiElement context, @NotNull final PsiElement module) {
    // With no scope there is no cache holder, so no augmentations can be reported.
    final PsiElement scopeElement = calculateScopeElement(context);
    if (scopeElement == null) {
      return Collections.emptyList();
    }

    // The map is rebuilt after type invalidation or a project root change, so all contexts sharing
    // a scope reuse one computation until then.
    Map<PsiElement, Collection<PsiElement>> map =
      CachedValuesManager.getCachedValue(scopeElement, KEY, () -> {
        Map<PsiElement, Collection<PsiElement>> augmentations = getModuleAugmentationsImpl(scopeElement);
        return CachedValueProvider.Result.create(augmentations,
                                                 JSTypeUtils.getTypeInvalidationDependency(),
                                                 ProjectRootModificationTracker.getInstance(scopeElement.getProject()));
      });
    // Lookup is by the resolved module element itself, so a module that is never a target gets an
    // empty list.
    return map.getOrDefault(module, Collections.emptyList());
  }

  // Element that holds the cached augmentations: the tsconfig file, the file itself, or a package.json outside node_modules
  private static @Nullable PsiElement calculateScopeElement(@NotNull PsiElement context) {
    // A tsconfig takes priority, so every file under one config shares a single cached map.
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(context.getContainingFile(), true);
    if (config != null) {
      PsiFile file = context.getManager().findFile(config.getConfigFile());
      if (file != null) {
        return file;
      }
    }

    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(context);
    // React predefined library files get no scope and therefore never see augmentations.
    if (virtualFile == null || JSCorePredefinedLibrariesProvider.getReactPredefinedLibraryFiles().contains(virtualFile)) {
      return null;
    }
    // A TypeScript file outside node_modules with no tsconfig caches on itself and sees only its
    // own augmentation scope.
    if (DialectDetector.isTypeScript(context) && !JSLibraryUtil.hasDirectoryInPath(virtualFile, "node_modules", null)) {
      return context.getContainingFile();
    }

    // Other files share the map of the nearest package.json outside node_modules, if that file can
    // be found.
    VirtualFile packageJson = TypeScriptUtil.getPackageJsonOutsideNodeModules(virtualFile);
    if (packageJson != null) {
      PsiFile file = context.getManager().findFile(packageJson);
      if (file != null) {
        return file;
      }
    }
    return context.getContainingFile();
  }

  @NotNull
  private static Map<PsiElement, Collection<PsiElement>> getModuleAugmentationsImpl(@NotNull PsiElement scopeElement) {
    Project project = scopeElement.getProject();
    // The scope element limits which augmentation modules are collected for this project.
    Collection<TypeScriptModule> augmentationModules = TypeScriptUtil.getAllAugmentationModules(project, scopeElement);
    if (augmentationModules.isEmpty()) {
      return Collections.emptyMap();
    }
    MultiMap<PsiElement, PsiElement> result = MultiMap.create();
    for (TypeScriptModule augmentation : augmentationModules) {
      // Building the map can be long, so cancellation is checked per augmentation and per target.
      ProgressManager.checkCanceled();
      Collection<PsiElement> elements = resolveAugmentation(augmentation);
      for (PsiElement resolvedModule : elements) {
        ProgressManager.checkCanceled();
        // Inverts augmentation to targets into target to augmentations; one augmentation that
        // resolves to two modules is stored under both keys.
        result.putValue(resolvedModule, augmentation);
      }
    }
    // The frozen map is what gets cached, so callers cannot change the shared values.
    return result.freezeValues();
  }

  /**
   * Returns the augmentations of all given modules as one list, in encounter order.
   */
  public static @NotNull List<@NotNull PsiElement> getAugmentations(@NotNull PsiElement context, @NotNull Collection<? extends PsiElement> modules) {
    if (modules.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    // distinct drops an augmentation reached through more than one module, and the filter drops
    // any whose file has no virtual file.
    return StreamEx.of(modules)
                   .flatCollection(el -> getModuleAugmentations(context, el))
                   .distinct()
                   .filter(augmentation -> {
                     ProgressManager.checkCanceled();
                     return getVirtualFile(augmentation) != null;
                   }).toList();
  }

  private static VirtualFile getVirtualFile(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    // Uses the original file, so an element in a copied file is judged by the file it was copied
    // from.
    PsiFile originalFile = file.getOriginalFile();
    return originalFile.getVirtualFile();
  }

  @NotNull
  public static Collection<PsiElement> resolveAugmentation(@NotNull PsiElement augmentation) {
    // These are the modules that the augmentation's own name resolves to.
    Collection<PsiElement> augmentedModules = JSFileReferencesUtil.resolveModuleReferences(augmentation);
    // Names of the augmentation's named children, read stub-safely; unnamed children are skipped.
    List<String> augmentedNames = ContainerUtil.mapNotNull(JSStubSafeUtil.getStubSafeChildrenProperty(augmentation), child -> {
      if (child instanceof JSNamedElement) {
        String name = ((JSNamedElement)child).getName();
        if (name == null) return null;
        return name;
      }
      return null;
    });

    // Directly resolved modules are always in the result; re-exporters are added below.
    HashSet<PsiElement> result = new HashSet<>(augmentedModules);
    for (PsiElement module : augmentedModules) {
      // Each root gets a fresh visited set, so a module reachable from two roots is walked from
      // both.
      processExportDeclarations(augmentedNames, module, result, new HashSet<>());
    }
    return result;
  }

  // Follows `export * from` re-exports and collects modules that declare any of the augmented names
  private static void processExportDeclarations(@NotNull Collection<String> names, @NotNull PsiElement module,
                                                @NotNull Collection<PsiElement> result, @NotNull Collection<PsiElement> visitedModules) {
    // Marking before recursion stops cycles such as a module that re-exports itself through
    // another.
    visitedModules.add(module);
    PsiElement[] exportDeclarations = JSStubBasedPsiTreeUtil.getChildrenByType(module, ES6PsiUtil.DECLARATIONS);
    for (PsiElement declaration : exportDeclarations) {
      // Only `export * from` declarations with a from clause and reference text are followed;
      // named re-exports are ignored.
      if (declaration instanceof ES6ExportDeclaration && ((ES6ExportDeclaration)declaration).isExportAll()) {
        ES6FromClause fromClause = ((ES6ExportDeclaration)declaration).getFromClause();
        if (fromClause != null) {
          String referenceText = fromClause.getReferenceText();
          if (referenceText != null) {
            Collection<PsiElement> resolvedModules =
              JSFileReferencesUtil.resolveModuleReferenceWithoutMerge(declaration, referenceText);
            for (PsiElement resolvedModule : resolvedModules) {
              if (visitedModules.contains(resolvedModule)) continue;
              // If the augmentation declares Foo and A has `export * from './b'` where b declares
              // Foo, b joins the result beside A.
              if (ContainerUtil.or(names, name -> JSStubBasedPsiTreeUtil.resolveLocally(name, resolvedModule) != null)) {
                result.add(resolvedModule);
              }
              // Recursion continues even when no name matched, so a deeper module in the chain can
              // still be found.
              processExportDeclarations(names, resolvedModule, result, visitedModules);
            }
          }
        }
      }
    }
  }

  /**
   * True for an ambient module that either sits in a CommonJS-module file, or is nested in another
   * ambient module whose own export scope exists and is not an external module.
   */
  public static boolean isExternalModuleAugmentation(@NotNull PsiElement candidate) {
    if (candidate instanceof TypeScriptModule) {
      if (TypeScriptPsiUtil.isAmbientModule((TypeScriptModule)candidate)) {
        PsiElement container = ES6PsiUtil.getExportScope(candidate);
        if (container instanceof JSFile) {
          return ((JSFile)container).isCommonJSModule();
        }
        else if (container instanceof TypeScriptModule && TypeScriptPsiUtil.isAmbientModule((TypeScriptModule)container)) {
          PsiElement secondLevelParent = ES6PsiUtil.getExportScope(container);
          return secondLevelParent != null && !ES6PsiUtil.isExternalModule(secondLevelParent);
        }
      }
    }
    return false;
  }
}
