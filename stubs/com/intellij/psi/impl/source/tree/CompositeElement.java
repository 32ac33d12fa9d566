// Stand-in for the IDE platform's CompositeElement: a syntax tree node with children. Its PSI is made on
// first use, by the parser definition of the file that holds it.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompositeElement extends TreeElement {
  private TreeElement myFirstChild;
  private TreeElement myLastChild;
  private volatile PsiElement myPsi;

  public CompositeElement(@NotNull IElementType type) {
    super(type);
  }

  @Override
  public @Nullable TreeElement getFirstChildNode() {
    return myFirstChild;
  }

  @Override
  public @Nullable TreeElement getLastChildNode() {
    return myLastChild;
  }

  public void rawAddChildren(@NotNull TreeElement child) {
    child.myParent = this;
    child.myPrev = myLastChild;
    if (myLastChild == null) myFirstChild = child;
    else myLastChild.myNext = child;
    myLastChild = child;
  }

  @Override
  public @NotNull String getText() {
    StringBuilder sb = new StringBuilder();
    for (ASTNode child = myFirstChild; child != null; child = child.getTreeNext()) sb.append(child.getText());
    return sb.toString();
  }

  @Override
  public int getTextLength() {
    int length = 0;
    for (ASTNode child = myFirstChild; child != null; child = child.getTreeNext()) length += child.getTextLength();
    return length;
  }

  @Override
  public PsiElement getPsi() {
    if (this instanceof PsiElement) return (PsiElement)this;
    PsiElement psi = myPsi;
    if (psi == null) {
      FileElement file = null;
      for (TreeElement e = this; e != null; e = e.getTreeParent()) {
        if (e instanceof FileElement f) file = f;
      }
      // The PSI comes from the parser definition of the outermost FileElement above, or is null
      // outside one; the platform picks it by the language of the node's element type.
      myPsi = psi = file == null ? null : file.getParserDefinition().createElement(this);
    }
    return psi;
  }
}
