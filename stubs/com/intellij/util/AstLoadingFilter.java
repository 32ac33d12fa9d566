// Stand-in for the IDE platform's AstLoadingFilter: syntax trees here are always loaded, so the code just runs.
package com.intellij.util;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class AstLoadingFilter {
  public static <E extends Throwable> void forceAllowTreeLoading(@NotNull PsiFile file, @NotNull ThrowableRunnable<E> runnable) throws E {
    runnable.run();
  }
}
