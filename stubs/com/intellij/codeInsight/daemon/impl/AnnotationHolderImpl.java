// Stand-in for the IDE platform's AnnotationHolderImpl and the highlighting pass that runs annotators: each element of a
// file, leaves too, goes to the annotators plugin.xml registers for its language; their annotations become highlights.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class AnnotationHolderImpl implements AnnotationHolder {
  private static final LanguageExtension<Annotator> ANNOTATORS = new LanguageExtension<>("com.intellij.annotator");
  private final List<HighlightInfo> myInfos = new ArrayList<>();
  private PsiElement myElement;

  /** The highlights the annotators give the file. */
  public static @NotNull List<HighlightInfo> runAnnotators(@NotNull PsiFile file) {
    AnnotationHolderImpl holder = new AnnotationHolderImpl();
    List<Annotator> annotators = ANNOTATORS.allForLanguage(file.getLanguage());
    for (PsiElement element : SyntaxTraverser.psiTraverser(file)) {
      holder.myElement = element;
      for (Annotator annotator : annotators) annotator.annotate(element, holder);
    }
    return holder.myInfos;
  }

  @Override
  public @NotNull AnnotationBuilder newAnnotation(@NotNull HighlightSeverity severity, @NotNull String message) {
    return builder(severity, message);
  }

  @Override
  public @NotNull AnnotationBuilder newSilentAnnotation(@NotNull HighlightSeverity severity) {
    return builder(severity, null);
  }

  private AnnotationBuilder builder(HighlightSeverity severity, String message) {
    // The range starts as the element being annotated, and range() here accepts any element, while
    // the IDE requires the range to stay within the annotated element.
    HighlightInfo.Builder info = HighlightInfo.newHighlightInfo(() -> severity).range(myElement);
    if (message != null) info.descriptionAndTooltip(message);
    return new AnnotationBuilder() {
      @Override
      public @NotNull AnnotationBuilder range(@NotNull PsiElement element) {
        info.range(element);
        return this;
      }

      @Override
      public @NotNull AnnotationBuilder textAttributes(@NotNull TextAttributesKey key) {
        info.textAttributes(key);
        return this;
      }

      @Override
      public void create() {
        myInfos.add(info.create());
      }
    };
  }
}
