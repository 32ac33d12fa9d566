// Stand-in for the IDE platform's JsonProperty.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JsonProperty extends PsiElement {
  @NotNull String getName();

  @Nullable JsonValue getValue();
}
