// Stand-in for the IDE platform's LookupElement: an item of the completion list.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;

public abstract class LookupElement {
  public abstract @NotNull String getLookupString();
}
