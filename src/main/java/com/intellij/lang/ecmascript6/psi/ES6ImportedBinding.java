package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * The default or namespace binding of an import.
 */
public interface ES6ImportedBinding extends JSNamedElement, ES6ImportExportDeclarationPart {
  /** `* as name` */
  default boolean isNamespaceImport() {
    // A star directly under the binding marks `* as name`. A default binding has none.
    return getNode().findChildByType(JSTokenTypes.MULT) != null;
  }

  /** The default export of the module imported, or the module itself for a namespace import. */
  default @NotNull Collection<PsiElement> findReferencedElements() {
    // Resolves on every call.
    return JSResolveUtil.resolveImportedBinding(this);
  }
}
