// Stand-in for the IDE platform's XmlAttribute: an attribute of an XML or JSX tag.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.Nullable;

public interface XmlAttribute extends PsiElement {
  @Nullable PsiReference getReference();
}
