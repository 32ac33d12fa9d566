// Stand-in for the IDE platform's SearchSession: one search for some elements.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

public class SearchSession {
  /**
   * The elements are dropped; the platform keeps them.
   */
  public SearchSession(PsiElement... elements) {
  }
}
