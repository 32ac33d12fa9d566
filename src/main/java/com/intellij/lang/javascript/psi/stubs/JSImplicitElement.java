package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A declaration that the code implies without writing it, such as a property a framework defines; its parent is the
 * element that implies it.
 */
public interface JSImplicitElement extends JSElement {
  enum Type { Class, Namespace, Method, Function, Property, Tag, Variable, Interface }

  /**
   * Variable unless an implementation says otherwise.
   */
  default @NotNull Type getType() {
    return Type.Variable;
  }

  default @NotNull JSContext getJSContext() {
    return JSContext.INSTANCE;
  }

  /** The namespace it is declared in, if any. */
  default @Nullable JSQualifiedNameImpl getNamespace() {
    return null;
  }

  /**
   * False by default, matching the null namespace.
   */
  default boolean isNamespaceExplicitlyDeclared() {
    return false;
  }
}
