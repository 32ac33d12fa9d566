// Stand-in for the IDE platform's ASTFactory: a language's own kinds of syntax tree nodes; null leaves the
// node to the default kind.
package com.intellij.lang;

import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ASTFactory {
  public @Nullable CompositeElement createComposite(@NotNull IElementType type) {
    return null;
  }
}
