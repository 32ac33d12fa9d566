// Stand-in for the IDE platform's ICompositeElementType: a type that makes its own tree nodes.
package com.intellij.psi.tree;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

public interface ICompositeElementType {
  @NotNull ASTNode createCompositeNode();
}
