// Stand-in for the IDE platform's IStubElementType: the type of a node that has a stub.
package com.intellij.psi.stubs;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class IStubElementType<StubT extends StubElement<?>, PsiT extends PsiElement> extends IElementType {
  protected IStubElementType(@NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }
}
