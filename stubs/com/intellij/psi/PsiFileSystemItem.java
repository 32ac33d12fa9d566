// Stand-in for the IDE platform's PsiFileSystemItem: a file or folder as PSI.
package com.intellij.psi;

public interface PsiFileSystemItem extends PsiElement {
}
