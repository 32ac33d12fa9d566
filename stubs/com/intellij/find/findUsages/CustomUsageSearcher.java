// Stand-in for the IDE platform's CustomUsageSearcher: usages that Find Usages gets besides the references.
package com.intellij.find.findUsages;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.usages.Usage;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public abstract class CustomUsageSearcher {
  public static final ExtensionPointName<CustomUsageSearcher> EP_NAME = ExtensionPointName.create("com.intellij.customUsageSearcher");

  public abstract void processElementUsages(@NotNull PsiElement element, @NotNull Processor<? super Usage> processor,
                                            @NotNull FindUsagesOptions options);
}
