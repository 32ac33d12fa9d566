// Stand-in for the IDE platform's PsiElement: an element of a file's program structure, over its syntax
// tree node. The tree walks are written here once, on the node.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public interface PsiElement {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  ASTNode getNode();

  default @NotNull Project getProject() {
    return getContainingFile().getProject();
  }

  default @NotNull Language getLanguage() {
    return getContainingFile().getLanguage();
  }

  default PsiFile getContainingFile() {
    PsiElement e = this;
    while (!(e instanceof PsiFile)) {
      e = e.getParent();
      if (e == null) return null;
    }
    return (PsiFile)e;
  }

  default PsiElement getParent() {
    ASTNode parent = getNode().getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  default PsiElement @NotNull [] getChildren() {
    List<PsiElement> children = new ArrayList<>();
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) children.add(child.getPsi());
    return children.toArray(EMPTY_ARRAY);
  }

  default PsiElement getFirstChild() {
    ASTNode child = getNode().getFirstChildNode();
    return child == null ? null : child.getPsi();
  }

  default @Nullable PsiElement getLastChild() {
    ASTNode child = getNode().getLastChildNode();
    return child == null ? null : child.getPsi();
  }

  default @Nullable PsiElement getNextSibling() {
    ASTNode next = getNode().getTreeNext();
    return next == null ? null : next.getPsi();
  }

  default @Nullable PsiElement getPrevSibling() {
    ASTNode prev = getNode().getTreePrev();
    return prev == null ? null : prev.getPsi();
  }

  default @NotNull TextRange getTextRange() {
    return getNode().getTextRange();
  }

  default int getTextOffset() {
    return getNode().getStartOffset();
  }

  default int getTextLength() {
    return getNode().getTextLength();
  }

  default String getText() {
    return getNode().getText();
  }

  /** The leaf at an offset relative to this element's start. */
  default @Nullable PsiElement findElementAt(int offset) {
    ASTNode node = getNode();
    while (node.getFirstChildNode() != null) {
      ASTNode child = node.getFirstChildNode();
      while (child != null && offset >= child.getTextLength()) {
        offset -= child.getTextLength();
        child = child.getTreeNext();
      }
      if (child == null) return null;
      node = child;
    }
    return offset < node.getTextLength() ? node.getPsi() : null;
  }

  /**
   * Puts the new element's text in place of this element's in the document of the file, whose PSI is then made
   * again; the element that stands there now.
   */
  default PsiElement replace(@NotNull PsiElement newElement) {
    // Edits the document's text here, where the platform changes the PSI tree itself.
    PsiFile file = getContainingFile();
    Document document = PsiDocumentManager.getInstance(getProject()).getDocument(file);
    if (document == null) throw new UnsupportedOperationException("No document of " + file);
    int start = getTextRange().getStartOffset();
    String text = newElement.getText();
    document.replaceString(start, getTextRange().getEndOffset(), text);
    PsiElement result = PsiManager.getInstance(getProject()).findFile(file.getVirtualFile()).findElementAt(start);
    while (result != null && result.getParent() != null && result.getParent().getTextRange().getStartOffset() == start &&
           result.getParent().getTextLength() <= text.length()) {
      result = result.getParent();
    }
    return result;
  }

  /** The references in the element; the stand-in's elements have none of their own. */
  default PsiReference @NotNull [] getReferences() {
    return PsiReference.EMPTY_ARRAY;
  }

  /**
   * Always true here; in the platform an element turns invalid once its tree is reparsed or
   * deleted.
   */
  default boolean isValid() {
    return true;
  }

  default void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  default void acceptChildren(@NotNull PsiElementVisitor visitor) {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) child.accept(visitor);
  }

  /** The element whose scope this one is in: its parent. */
  default PsiElement getContext() {
    return getParent();
  }

  /** The reference the element is, if any. */
  default @Nullable PsiReference getReference() {
    return null;
  }

  /** Where the element can be used: the project, unless the element's kind knows better. */
  default @NotNull com.intellij.psi.search.SearchScope getUseScope() {
    return com.intellij.psi.search.GlobalSearchScope.projectScope(getProject());
  }

  default @NotNull PsiManager getManager() {
    return PsiManager.getInstance(getProject());
  }

  /** Values kept on the element under keys, for as long as the element is in use. */
  final class UserData {
    private static final java.util.Map<PsiElement, com.intellij.openapi.util.UserDataHolderBase> ourData =
      java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
  }

  default <T> @Nullable T getUserData(@NotNull com.intellij.openapi.util.Key<T> key) {
    com.intellij.openapi.util.UserDataHolderBase data = UserData.ourData.get(this);
    return data == null ? null : data.getUserData(key);
  }

  default <T> void putUserData(@NotNull com.intellij.openapi.util.Key<T> key, @Nullable T value) {
    UserData.ourData.computeIfAbsent(this, e -> new com.intellij.openapi.util.UserDataHolderBase()).putUserData(key, value);
  }
}
