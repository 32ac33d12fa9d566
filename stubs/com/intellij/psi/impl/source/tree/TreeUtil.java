// Stand-in for the IDE platform's TreeUtil: walks over syntax tree nodes.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiWhiteSpace;
import org.jetbrains.annotations.Nullable;

public final class TreeUtil {
  /** The node itself or the first sibling in the direction that is no whitespace or comment. */
  public static @Nullable ASTNode skipWhitespaceAndComments(@Nullable ASTNode node, boolean forward) {
    while (node != null && (node.getPsi() instanceof PsiWhiteSpace || node.getPsi() instanceof PsiComment)) {
      node = forward ? node.getTreeNext() : node.getTreePrev();
    }
    return node;
  }
}
