package com.intellij.lang.javascript.psi.jsdoc;

import com.intellij.psi.PsiComment;

/**
 * A JSDoc comment.
 */
public interface JSDocComment extends PsiComment {
}
