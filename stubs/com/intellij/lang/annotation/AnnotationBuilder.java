// Stand-in for the IDE platform's AnnotationBuilder: one highlight, over the annotated element unless a range is given.
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface AnnotationBuilder {
  @NotNull AnnotationBuilder range(@NotNull PsiElement element);

  @NotNull AnnotationBuilder textAttributes(@NotNull TextAttributesKey key);

  void create();
}
