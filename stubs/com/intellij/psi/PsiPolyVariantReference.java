// Stand-in for the IDE platform's PsiPolyVariantReference: a reference that may resolve to several declarations.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiPolyVariantReference extends PsiReference {
  ResolveResult @NotNull [] multiResolve(boolean incompleteCode);
}
