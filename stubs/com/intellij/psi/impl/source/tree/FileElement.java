// Stand-in for the IDE platform's FileElement: the root node of a file's syntax tree.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ParserDefinition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class FileElement extends CompositeElement {
  private final ParserDefinition myParserDefinition;
  private PsiFile myFile;

  public FileElement(@NotNull IElementType type, @NotNull ParserDefinition parserDefinition) {
    super(type);
    myParserDefinition = parserDefinition;
  }

  public @NotNull ParserDefinition getParserDefinition() {
    return myParserDefinition;
  }

  public void setPsi(@NotNull PsiFile file) {
    myFile = file;
  }

  @Override
  public PsiElement getPsi() {
    return myFile;
  }
}
