// Stand-in for the IDE platform's TokenSet: a set of element types.
package com.intellij.psi.tree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TokenSet {
  public static final TokenSet EMPTY = new TokenSet(new LinkedHashSet<>());

  private final Set<IElementType> myTypes;
  private final BitSet myIndexes = new BitSet();

  private TokenSet(Set<IElementType> types) {
    myTypes = types;
    for (IElementType type : types) myIndexes.set(type.getIndex());
  }

  public static @NotNull TokenSet create(IElementType @NotNull ... types) {
    Set<IElementType> set = new LinkedHashSet<>();
    for (IElementType type : types) {
      if (type == null) throw new IllegalArgumentException("A null type in a token set: a field is read before it is set");
      set.add(type);
    }
    return new TokenSet(set);
  }

  public static @NotNull TokenSet orSet(TokenSet @NotNull ... sets) {
    Set<IElementType> set = new LinkedHashSet<>();
    for (TokenSet tokenSet : sets) set.addAll(tokenSet.myTypes);
    return new TokenSet(set);
  }

  public static @NotNull TokenSet andNot(@NotNull TokenSet a, @NotNull TokenSet b) {
    Set<IElementType> set = new LinkedHashSet<>(a.myTypes);
    set.removeAll(b.myTypes);
    return new TokenSet(set);
  }

  public boolean contains(@Nullable IElementType t) {
    return t != null && myIndexes.get(t.getIndex());
  }

  /**
   * This stub gives the types in the order they were added, duplicates dropped; the platform gives
   * them ordered by type index.
   */
  public IElementType @NotNull [] getTypes() {
    return myTypes.toArray(new IElementType[0]);
  }

  @Override
  public String toString() {
    return myTypes.toString();
  }
}
