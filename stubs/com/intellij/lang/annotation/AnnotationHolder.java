// Stand-in for the IDE platform's AnnotationHolder: where an annotator puts its highlights of the element it is given.
package com.intellij.lang.annotation;

import org.jetbrains.annotations.NotNull;

public interface AnnotationHolder {
  @NotNull AnnotationBuilder newAnnotation(@NotNull HighlightSeverity severity, @NotNull String message);

  @NotNull AnnotationBuilder newSilentAnnotation(@NotNull HighlightSeverity severity);
}
