// Stand-in for the IDE platform's XmlTag: an XML or JSX tag.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlTag extends PsiElement {
}
