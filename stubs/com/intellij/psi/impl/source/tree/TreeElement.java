// Stand-in for the IDE platform's TreeElement: the links of a syntax tree node to its parent and siblings.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class TreeElement implements ASTNode {
  private final IElementType myType;
  CompositeElement myParent;
  TreeElement myNext;
  TreeElement myPrev;

  protected TreeElement(@NotNull IElementType type) {
    myType = type;
  }

  @Override
  public @NotNull IElementType getElementType() {
    return myType;
  }

  @Override
  public @Nullable CompositeElement getTreeParent() {
    return myParent;
  }

  @Override
  public @Nullable TreeElement getTreeNext() {
    return myNext;
  }

  @Override
  public @Nullable TreeElement getTreePrev() {
    return myPrev;
  }

  @Override
  public int getStartOffset() {
    int offset = 0;
    for (TreeElement e = this; e.myParent != null; e = e.myParent) {
      for (TreeElement prev = e.myPrev; prev != null; prev = prev.myPrev) offset += prev.getTextLength();
    }
    return offset;
  }

  @Override
  public @NotNull TextRange getTextRange() {
    int start = getStartOffset();
    return new TextRange(start, start + getTextLength());
  }

  @Override
  public @Nullable ASTNode getFirstChildNode() {
    return null;
  }

  @Override
  public @Nullable ASTNode getLastChildNode() {
    return null;
  }

  @Override
  public ASTNode @NotNull [] getChildren(@Nullable TokenSet filter) {
    List<ASTNode> result = new ArrayList<>();
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (filter == null || filter.contains(child.getElementType())) result.add(child);
    }
    return result.toArray(EMPTY_ARRAY);
  }

  @Override
  public @Nullable ASTNode findChildByType(@NotNull IElementType type) {
    return findChildByType(TokenSet.create(type));
  }

  @Override
  public @Nullable ASTNode findChildByType(@NotNull TokenSet types) {
    ASTNode[] children = getChildren(types);
    return children.length == 0 ? null : children[0];
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myType + ")";
  }
}
