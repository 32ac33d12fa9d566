// Stand-in for the IDE platform's PsiPlainTextFileImpl: the PSI of a file of no language, its text one leaf.
package com.intellij.psi.impl.source;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public final class PsiPlainTextFileImpl extends PsiFileBase {
  private static final IElementType PLAIN_TEXT_FILE = new IElementType("PLAIN_TEXT_FILE", null);
  private static final IElementType PLAIN_TEXT = new IElementType("PLAIN_TEXT", null);
  private final CompositeElement myTree = new CompositeElement(PLAIN_TEXT_FILE) {
    @Override
    public PsiElement getPsi() {
      return PsiPlainTextFileImpl.this;
    }
  };

  public PsiPlainTextFileImpl(@NotNull FileViewProvider viewProvider) {
    // The language here is Language.ANY, where the platform gives a plain text file the plain text
    // language.
    super(viewProvider, Language.ANY);
    myTree.rawAddChildren(new LeafElement(PLAIN_TEXT, viewProvider.getContents()));
  }

  @Override
  public @NotNull ASTNode getNode() {
    return myTree;
  }
}
