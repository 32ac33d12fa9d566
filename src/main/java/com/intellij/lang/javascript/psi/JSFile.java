package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiFile;

/**
 * A JavaScript or TypeScript file.
 */
public interface JSFile extends PsiFile, JSElement, JSExecutionScope {
}
