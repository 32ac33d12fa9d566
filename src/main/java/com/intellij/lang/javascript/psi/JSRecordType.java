package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The type of an object by its members: properties, call and construct signatures and index signatures.
 */
public interface JSRecordType extends JSType {
  /**
   * Members of every kind in one list; the helpers below filter it by kind.
   */
  @NotNull List<TypeMember> getTypeMembers();

  interface TypeMember {
    /** The declarations of the member. */
    @NotNull MemberSource getMemberSource();

    /** The member as it is written in an object type, e.g. "a?: string". */
    void buildTypeText(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder);
  }

  interface PropertySignature extends TypeMember {
    @NotNull String getMemberName();
  }

  /** (a: A): R, or new (a: A): R for a construct signature. */
  interface CallSignature extends TypeMember {
    boolean isConstruct();

    @NotNull JSFunctionType getFunctionType();
  }

  interface IndexSignature extends TypeMember {
  }

  interface MemberSource {
    @NotNull MemberSourceKind getKind();

    @NotNull List<PsiElement> getAllSourceElements();
  }

  /** How the declarations of a member make it: none, one, or several that all make it. */
  enum MemberSourceKind {
    None, Single, Intersection
  }

  private <M extends TypeMember> List<M> members(Class<M> kind) {
    // The order of getTypeMembers is kept. A member that implements several kinds is listed under
    // each of them.
    return getTypeMembers().stream().filter(kind::isInstance).map(kind::cast).toList();
  }

  default @NotNull List<PropertySignature> getProperties() {
    return members(PropertySignature.class);
  }

  default @NotNull List<IndexSignature> getIndexSignatures() {
    return members(IndexSignature.class);
  }

  default @NotNull List<CallSignature> getCallSignatures() {
    return members(CallSignature.class);
  }

  default @Nullable PropertySignature findPropertySignature(@NotNull String name) {
    // With several properties of the same name, the first in member order is returned.
    return getProperties().stream().filter(p -> p.getMemberName().equals(name)).findFirst().orElse(null);
  }

  default boolean hasProperty(@NotNull String name) {
    return findPropertySignature(name) != null;
  }

  default @NotNull Set<String> getPropertyNames() {
    // A set, so properties sharing a name give that name once.
    return getProperties().stream().map(PropertySignature::getMemberName).collect(Collectors.toSet());
  }

  default boolean hasProperties() {
    return !getProperties().isEmpty();
  }

  default boolean hasMembers() {
    // Also true for a type that has only call or index signatures and no properties.
    return !getTypeMembers().isEmpty();
  }

  default boolean hasIndexers() {
    // Only index signatures count; properties and call signatures do not.
    return !getIndexSignatures().isEmpty();
  }

  /** Record types here keep no key types of their index signatures, so no indexer is found by one. */
  default @Nullable IndexSignature findIndexer(@NotNull Class<? extends JSType> parameterTypeClass) {
    return null;
  }

  @Deprecated
  default @Nullable IndexSignature findIndexer(@NotNull IndexSignatureKind kind) {
    return null;
  }

  /** Record types here have no private members. */
  default @Nullable PropertySignature findPrivatePropertySignature(@NotNull String name, int depth) {
    return null;
  }

  /** Weak types (all properties optional) are not told apart here. */
  default boolean isWeak() {
    return false;
  }

  enum IndexSignatureKind {
    STRING, NUMBER
  }
}
