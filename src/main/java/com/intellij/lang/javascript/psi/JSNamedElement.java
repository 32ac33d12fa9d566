package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import org.jetbrains.annotations.Nullable;

/**
 * A declaration with a name.
 */
public interface JSNamedElement extends JSElement {
  /** The identifier that names it. */
  default @Nullable String getName() {
    ASTNode identifier = getNode().findChildByType(JSTokenTypes.IDENTIFIER);
    return identifier == null ? null : identifier.getText();
  }
}
