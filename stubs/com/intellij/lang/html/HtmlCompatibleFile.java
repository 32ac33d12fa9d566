// Stand-in for the IDE platform's HtmlCompatibleFile: a file of HTML or a language like it.
package com.intellij.lang.html;

import com.intellij.psi.PsiFile;

public interface HtmlCompatibleFile extends PsiFile {
}
