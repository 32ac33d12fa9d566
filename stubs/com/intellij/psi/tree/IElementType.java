// Stand-in for the IDE platform's IElementType: the type of a token or a tree node. Every type made is
// registered, with an index, and can be enumerated.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class IElementType {
  private static final List<IElementType> ourRegistry = new ArrayList<>();

  private final String myDebugName;
  private final Language myLanguage;
  private final short myIndex;

  public IElementType(@NotNull String debugName, @Nullable Language language) {
    myDebugName = debugName;
    myLanguage = language == null ? Language.ANY : language;
    synchronized (ourRegistry) {
      myIndex = (short)ourRegistry.size();
      ourRegistry.add(this);
    }
  }

  public @NotNull Language getLanguage() {
    return myLanguage;
  }

  public @NotNull String getDebugName() {
    return myDebugName;
  }

  public final short getIndex() {
    return myIndex;
  }

  public static IElementType @NotNull [] enumerate(@NotNull Predicate<? super IElementType> p) {
    synchronized (ourRegistry) {
      return ourRegistry.stream().filter(p).toArray(IElementType[]::new);
    }
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
