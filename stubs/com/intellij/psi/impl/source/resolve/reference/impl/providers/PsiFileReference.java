// Stand-in for the IDE platform's PsiFileReference: a reference to a file by its path.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiPolyVariantReference;

public interface PsiFileReference extends PsiPolyVariantReference {
}
