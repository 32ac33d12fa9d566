// Stand-in for the IDE platform's XmlFile: the PSI file of an XML or HTML document.
package com.intellij.psi.xml;

import com.intellij.psi.PsiFile;

public interface XmlFile extends PsiFile {
}
