// Stand-in for the IDE platform's InsertHandler: what is done after a completion item is put into the text.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

public interface InsertHandler<T extends LookupElement> {
  void handleInsert(@NotNull InsertionContext context, @NotNull T item);
}
