// Stand-in for the IDE platform's StubElement: the stored summary of a PSI element. The stand-in keeps no
// stub index, so stubs are only named.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;

public interface StubElement<T extends PsiElement> {
}
