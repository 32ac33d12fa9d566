// Stand-in for the IDE platform's PsiReferenceProvider: what gives an element its references.
package com.intellij.psi;

public abstract class PsiReferenceProvider {
}
