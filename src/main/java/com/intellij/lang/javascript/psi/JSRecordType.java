package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The type of an object by its members: properties, call and construct signatures and index signatures.
 */
public interface JSRecordType extends JSType {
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
}
