package com.intellij.lang.javascript.ecmascript6;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides who checks the types of a TypeScript file: the built-in checker, or a provider that takes over where it is
 * available. The project's provider is its service of this class.
 */
public abstract class TypeScriptAnnotatorCheckerProvider {
  /**
   * Always available, so getCheckerProvider always has a provider to return. It keeps every
   * default, so the built-in checks run unchanged.
   */
  private static final TypeScriptAnnotatorCheckerProvider BUILT_IN = new TypeScriptAnnotatorCheckerProvider() {
    @Override
    protected boolean isAvailable(@NotNull PsiElement context) {
      return true;
    }
  };

  /**
   * The project's provider when it is available for the context, else the built-in checker.
   */
  public static @NotNull TypeScriptAnnotatorCheckerProvider getCheckerProvider(@NotNull PsiElement context) {
    TypeScriptAnnotatorCheckerProvider provider = context.getProject().getService(TypeScriptAnnotatorCheckerProvider.class);
    // A project without the service, or one whose provider declines the context, gets the built-in
    // checker.
    return provider != null && provider.isAvailable(context) ? provider : BUILT_IN;
  }

  protected abstract boolean isAvailable(@NotNull PsiElement context);

  /**
   * Whether the built-in type checker reports nothing, because this provider reports the type errors.
   */
  public boolean useEmptyTypeChecker() {
    return false;
  }

  /**
   * Where a type error of the element is shown, when not on the element itself.
   */
  protected @Nullable PsiElement getAdjustedTypeCheckProblemPlace(PsiElement psiElement) {
    // Null keeps the error on the element itself.
    return null;
  }

  /**
   * Whether the IDE's own errors at the element are left out, because the provider reports them.
   */
  public boolean skipErrors(@Nullable PsiElement context) {
    return false;
  }
}
