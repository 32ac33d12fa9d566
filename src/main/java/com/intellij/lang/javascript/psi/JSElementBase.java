package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named declaration that can hold others: a class, interface, enum or namespace.
 */
public interface JSElementBase extends JSNamedElement {
  /** The namespace of a declaration: that of the class or TypeScript namespace it is a member of, if any. */
  final class Namespace {
    private final JSQualifiedNameImpl myName;

    /**
     * Package-private, so outside the package instances come only from getJSNamespace.
     */
    Namespace(@Nullable JSQualifiedNameImpl name) {
      myName = name;
    }

    public @Nullable JSQualifiedNameImpl getQualifiedName() {
      return myName;
    }

    public boolean hasQualifiedName() {
      return myName != null;
    }

    /** Declared in source code, as every element of a file is. */
    public boolean isSourceStrict() {
      return true;
    }
  }

  default @NotNull Namespace getJSNamespace() {
    return new Namespace(getNamespace());
  }

  /** The class or TypeScript namespace whose member it is, not through a function. */
  default @Nullable JSQualifiedNameImpl getNamespace() {
    // The walk stops at the first function or file, so a class declared inside a function body has
    // no namespace.
    for (PsiElement p = getParent(); p != null && !(p instanceof JSFunction) && !(p instanceof PsiFile); p = p.getParent()) {
      // The nearest class or non-external module wins. External modules are passed over and the
      // walk goes on outward.
      if (p instanceof JSClass || p instanceof TypeScriptModule m && !m.isExternal()) return JSQualifiedNameImpl.fromQualifiedNamedElement((JSElementBase)p);
    }
    return null;
  }
}
