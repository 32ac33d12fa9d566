// Stand-in for the IDE platform's Annotator: adds highlights to the elements of a file as the editor's highlighting runs.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface Annotator {
  void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder);
}
