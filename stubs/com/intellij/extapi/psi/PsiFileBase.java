// Stand-in for the IDE platform's PsiFileBase: a file's PSI, parsed on first use by its language's parser
// definition.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.FileElement;
import org.jetbrains.annotations.NotNull;

public abstract class PsiFileBase implements PsiFile {
  private final FileViewProvider myViewProvider;
  private final Language myLanguage;
  private volatile FileElement myTree;

  protected PsiFileBase(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    myViewProvider = viewProvider;
    myLanguage = language;
  }

  @Override
  public @NotNull FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  @Override
  public @NotNull Language getLanguage() {
    return myLanguage;
  }

  @Override
  public @NotNull Project getProject() {
    return myViewProvider.getManager().getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  /**
   * This stub returns null, while the platform's file returns its containing directory, so walking
   * up parents stops at the file here.
   */
  @Override
  public PsiElement getParent() {
    return null;
  }

  @Override
  public synchronized ASTNode getNode() {
    if (myTree == null) {
      ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(myLanguage);
      PsiBuilderImpl builder = new PsiBuilderImpl(definition, definition.createLexer(getProject()), myViewProvider.getContents());
      FileElement tree = (FileElement)definition.createParser(getProject()).parse(definition.getFileNodeType(), builder);
      tree.setPsi(this);
      myTree = tree;
    }
    return myTree;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + getName();
  }
}
