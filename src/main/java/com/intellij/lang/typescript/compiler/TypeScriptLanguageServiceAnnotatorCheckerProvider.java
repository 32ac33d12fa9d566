/*
 * Decides, per file, whether TypeScript type-check results should come from the language service,
 * and moves reported problems to a better spot. isAvailable stores the isAvailableImpl answer on
 * the original file under USE_SERVICE_INFO, and the answer is dropped when the settings tracker or
 * VirtualFileManager reports a change. isAvailableImpl finds the service through getService, which
 * keeps its own per-file cache until any PSI or VFS structure change, then calls
 * checkServiceIsAvailable, which can initialize the service as a side effect. skipErrors uses the
 * same cached service lookup.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.service.JSLanguageServiceBase;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLanguageServiceAnnotatorCheckerProvider extends TypeScriptAnnotatorCheckerProvider {
  /**
   * Holds the cached Boolean answer of isAvailableImpl, stored on the original file.
   */
  public static final Key<CachedValue<Boolean>> USE_SERVICE_INFO = Key.create("use.service.info");
  private final Project myProject;
  /**
   * Read once in the constructor; when null, isAvailableImpl always answers false.
   */
  @Nullable
  private final TypeScriptCompilerSettings mySettings;
  private final TypeScriptCompilerSettingsTracker myTracker;

  public TypeScriptLanguageServiceAnnotatorCheckerProvider(@NotNull Project project) {
    myProject = project;
    mySettings = TypeScriptCompilerSettings.getSettings(project);
    myTracker = TypeScriptCompilerSettingsTracker.getInstance(project);
  }

  @Override
  protected boolean isAvailable(@NotNull PsiElement context) {
    // Using the original file lets a copied file share the cached answer of the file it came from.
    final PsiFile file = context.getContainingFile().getOriginalFile();
    // The identity check against Boolean.TRUE works because autoboxing yields the shared TRUE
    // instance, and a null value counts as false.
    return Boolean.TRUE == CachedValuesManager.getCachedValue(file, USE_SERVICE_INFO, () ->
      CachedValueProvider.Result.create(isAvailableImpl(file), myTracker, VirtualFileManager.getInstance()));
  }

  private boolean isAvailableImpl(@NotNull final PsiFile context) {
    // && binds tighter than ||, so this returns false when there are no settings, or in unit-test
    // mode unless ourUseService is USE_FOR_EVERYTHING.
    if (mySettings == null || ApplicationManager.getApplication().isUnitTestMode() &&
                              TypeScriptLanguageServiceUtil.ourUseService != TypeScriptLanguageServiceUtil.TypeScriptUseServiceState.USE_FOR_EVERYTHING) {
      return false;
    }
    final TypeScriptService service = getService(context);
    if (service == null) return false;

    // Short-circuit order means isAcceptableForHighlighting is asked only when the service is
    // usable.
    return checkServiceIsAvailable(myProject, service, mySettings) &&
           service.isAcceptableForHighlighting(context);
  }

  /**
   * Returns false for a null service or when the service is disabled for the project; for a
   * JSLanguageServiceBase it also calls initialize, but only after checkCanUseService passes.
   */
  public static boolean checkServiceIsAvailable(@NotNull Project project,
                                                @Nullable TypeScriptService service,
                                                @NotNull TypeScriptCompilerSettings settings) {
    if (service == null || !TypeScriptLanguageServiceUtil.isServiceEnabled(project)) {
      return false;
    }
    if (service instanceof JSLanguageServiceBase) {
      final JSLanguageServiceBase jsLanguageService = ((JSLanguageServiceBase)service);
      if (!jsLanguageService.checkCanUseService()) {
        return false;
      }
      jsLanguageService.initialize();
    }
    // In unit-test mode the service counts as usable only when ourUseService is
    // USE_FOR_EVERYTHING.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return TypeScriptLanguageServiceUtil.ourUseService == TypeScriptLanguageServiceUtil.TypeScriptUseServiceState.USE_FOR_EVERYTHING;
    }
    return true;
  }

  @Nullable
  private static TypeScriptService getService(@Nullable PsiElement context) {
    if (context == null) {
      return null;
    }
    PsiFile psiFile = context.getContainingFile();
    // Caches the lookup on the containing file and drops it on any PSI modification or VFS
    // structure change.
    return CachedValuesManager.getCachedValue(psiFile, () ->
      CachedValueProvider.Result.create(getServiceNoCache(psiFile), PsiModificationTracker.MODIFICATION_COUNT,
                                        VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS));
  }

  @Nullable
  private static TypeScriptService getServiceNoCache(@NotNull PsiFile file) {
    // Gives null when no TypeScriptService matches the file; otherwise unwraps the found holder
    // with getService.
    return ObjectUtils.doIfNotNull(TypeScriptService.getForElement(file), it -> it.getService());
  }

  @Override
  public boolean useEmptyTypeChecker() {
    return true;
  }

  @Override
  @Nullable
  protected PsiElement getAdjustedTypeCheckProblemPlace(PsiElement psiElement) {
    if (psiElement instanceof JSExpression) {
      final PsiElement parent = psiElement.getParent();
      if (parent instanceof JSReturnStatement) {
        return parent;
      }
      else if (parent instanceof JSVariable) {
        return ((JSNamedElement)parent).getNameIdentifier();
      }
      else if (parent instanceof JSAssignmentExpression) {
        return ((JSAssignmentExpression)parent).getDefinitionExpression();
      }
    }
    return null;
  }

  @Override
  public boolean skipErrors(@Nullable PsiElement context) {
    if (context == null) {
      return false;
    }
    TypeScriptService service = getService(context);
    if (service == null) {
      return false;
    }
    return service.skipInternalErrors(context);
  }
}
