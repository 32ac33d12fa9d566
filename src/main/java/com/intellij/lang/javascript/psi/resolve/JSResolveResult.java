package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element a JavaScript reference resolves to. Resolve gives up with the one result {@link #TOO_MANY_CANDIDATES}
 * when a name has too many declarations to choose from.
 */
public final class JSResolveResult implements ResolveResult {
  /**
   * A marker compared by identity. Its null element makes it an invalid result.
   */
  public static final JSResolveResult TOO_MANY_CANDIDATES = new JSResolveResult(null);

  private final PsiElement myElement;

  public JSResolveResult(@Nullable PsiElement element) {
    myElement = element;
  }

  @Override
  public @Nullable PsiElement getElement() {
    return myElement;
  }

  @Override
  public boolean isValidResult() {
    return myElement != null;
  }

  public static boolean isTooManyCandidatesResult(ResolveResult @NotNull [] results) {
    // Only a one-element array that holds this very instance counts; a new JSResolveResult(null)
    // does not.
    return results.length == 1 && results[0] == TOO_MANY_CANDIDATES;
  }
}
