// Stand-in for the IDE platform's PsiTreeUtil: walks over the PSI tree.
package com.intellij.psi.util;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.PairProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

public final class PsiTreeUtil {
  public static <T extends PsiElement> @Nullable T getChildOfType(@Nullable PsiElement element, @NotNull Class<T> type) {
    if (element == null) return null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (type.isInstance(child)) return type.cast(child);
    }
    return null;
  }

  /** The nearest strict parent of the element that is of the type. */
  public static <T extends PsiElement> @Nullable T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> type) {
    for (PsiElement parent = element == null ? null : element.getParent(); parent != null; parent = parent.getParent()) {
      if (type.isInstance(parent)) return type.cast(parent);
    }
    return null;
  }

  /**
   * Calls the processor with each element from {@code entrance} up its parents, and the element it came from, until
   * {@code maxScope} was processed or the processor returns false; returns false in that last case.
   */
  public static boolean treeWalkUp(@NotNull PsiElement entrance, @Nullable PsiElement maxScope,
                                   @NotNull PairProcessor<? super PsiElement, ? super PsiElement> processor) {
    PsiElement prevParent = entrance;
    PsiElement scope = entrance;
    while (scope != null) {
      if (!processor.process(scope, prevParent)) return false;
      if (scope == maxScope) break;
      prevParent = scope;
      scope = scope.getParent();
    }
    return true;
  }

  /** The next leaf after the element that is no white space, comment or empty. */
  public static @Nullable PsiElement nextCodeLeaf(@NotNull PsiElement element) {
    PsiElement leaf = element;
    do {
      while (leaf != null && leaf.getNextSibling() == null) leaf = leaf.getParent();
      if (leaf == null) return null;
      leaf = leaf.getNextSibling();
      while (leaf.getFirstChild() != null) leaf = leaf.getFirstChild();
    }
    while (leaf instanceof PsiWhiteSpace || leaf instanceof PsiComment || leaf.getTextLength() == 0);
    return leaf;
  }

  /** The nearest previous sibling that is no white space or comment. */
  public static @Nullable PsiElement skipWhitespacesAndCommentsBackward(@Nullable PsiElement element) {
    PsiElement sibling = element == null ? null : element.getPrevSibling();
    while (sibling instanceof PsiWhiteSpace || sibling instanceof PsiComment) sibling = sibling.getPrevSibling();
    return sibling;
  }

  public static @NotNull PsiElement getDeepestLast(@NotNull PsiElement element) {
    while (element.getLastChild() != null) element = element.getLastChild();
    return element;
  }

  /** The innermost element that holds both, either of them included; null when one is null. */
  public static @Nullable PsiElement findCommonParent(@Nullable PsiElement element1, @Nullable PsiElement element2) {
    if (element1 == null || element2 == null) return null;
    Set<PsiElement> parents = new HashSet<>();
    for (PsiElement e = element1; e != null; e = e.getParent()) parents.add(e);
    for (PsiElement e = element2; e != null; e = e.getParent()) {
      if (parents.contains(e)) return e;
    }
    return null;
  }

  public static boolean hasErrorElements(@NotNull PsiElement element) {
    if (element instanceof PsiErrorElement) return true;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (hasErrorElements(child)) return true;
    }
    return false;
  }

  /** The descendants of the element of the type, in document order. */
  public static <T extends PsiElement> @NotNull java.util.List<T> findChildrenOfType(@Nullable PsiElement element, @NotNull Class<T> type) {
    java.util.List<T> result = new java.util.ArrayList<>();
    for (PsiElement child = element == null ? null : element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (type.isInstance(child)) result.add(type.cast(child));
      result.addAll(findChildrenOfType(child, type));
    }
    return result;
  }
}
