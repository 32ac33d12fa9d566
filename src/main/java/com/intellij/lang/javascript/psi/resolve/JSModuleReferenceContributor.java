package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * Gives the references of a module path in an import, and the extra names a file can be imported by.
 */
public interface JSModuleReferenceContributor {
  /**
   * Contributors are registered under this extension point name.
   */
  ExtensionPointName<JSModuleReferenceContributor> EP_NAME = ExtensionPointName.create("JavaScript.moduleReferenceContributor");

  boolean isApplicable(@NotNull PsiElement host);

  PsiReference @NotNull [] getAllReferences(@NotNull String unquotedRefText, @NotNull PsiElement host, int offset,
                                            @Nullable PsiReferenceProvider provider);

  int getDefaultWeight();

  @NotNull List<JSImportDescriptor> getAdditionalDescriptors(@NotNull JSImportPathConfiguration configuration,
                                                            @NotNull JSImportDescriptor baseDescriptor);

  /** What the references depend on, for caching them; none by default. */
  default @NotNull Collection<?> getDependencies(@NotNull String unquoted, @NotNull PsiElement host) {
    // List.of gives a shared list that cannot be changed, so callers must not add to it.
    return List.of();
  }
}
