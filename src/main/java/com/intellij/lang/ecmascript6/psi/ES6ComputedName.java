package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A computed property name.
 */
public interface ES6ComputedName extends JSElement {
  /** The name a reference in the brackets refers to: iterator for [Symbol.iterator]; null for other expressions. */
  default @Nullable String getExpressionAsReferenceName() {
    // Only the first reference expression among the children counts.
    for (PsiElement child : getChildren()) {
      if (child instanceof JSReferenceExpression) {
        ASTNode name = child.getNode().findChildByType(JSTokenTypes.IDENTIFIER);
        // Takes the identifier directly under the reference, not its qualifier, so Symbol.iterator
        // gives iterator and not Symbol.
        return name == null ? null : name.getText();
      }
    }
    return null;
  }
}
