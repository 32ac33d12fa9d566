/*
 * Reads the quoted module name of an import or export and offers it as one file reference that
 * resolves through the module lookup.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6FromClauseReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * The module an import or export names.
 */
public interface ES6FromClause extends JSElement {
  /** The module name, unquoted. */
  default @Nullable String getReferenceText() {
    ASTNode literal = getNode().findChildByType(JSTokenTypes.STRING_LITERALS);
    // Strips the first and last characters, the quotes: "./a" gives ./a, and a literal shorter
    // than two characters gives null.
    return literal == null || literal.getTextLength() < 2 ? null : literal.getText().substring(1, literal.getTextLength() - 1);
  }

  /** The file of the module, when it can be found. */
  default @NotNull Collection<PsiElement> resolveReferencedElements() {
    String module = getReferenceText();
    return module == null ? List.of() : JSFileReferencesUtil.resolveModuleReferenceWithoutMerge(this, module);
  }

  @Override
  default PsiReference @NotNull [] getReferences() {
    // No reference is made when the name can't be read, so ES6FromClauseReference, whose range
    // code asserts the literal is there, always finds one.
    return getReferenceText() == null ? PsiReference.EMPTY_ARRAY : new PsiReference[]{new ES6FromClauseReference(this)};
  }
}
