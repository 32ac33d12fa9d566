// Stand-in for the IDE platform's IFileElementType: the type of a file's root node.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IFileElementType extends IElementType {
  public IFileElementType(@NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }
}
