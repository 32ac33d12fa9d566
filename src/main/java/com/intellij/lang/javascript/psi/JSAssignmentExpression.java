package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * An assignment.
 */
public interface JSAssignmentExpression extends JSExpression {
  /** The place assigned to, on the left. */
  default @Nullable JSDefinitionExpression getDefinitionExpression() {
    // The first definition child is returned. The result is null when no child is one.
    for (PsiElement child : getChildren()) {
      if (child instanceof JSDefinitionExpression definition) return definition;
    }
    return null;
  }
}
