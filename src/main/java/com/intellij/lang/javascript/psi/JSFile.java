package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiFile;

/**
 * A JavaScript or TypeScript file.
 */
public interface JSFile extends PsiFile, JSElement, JSExecutionScope {
  /** Whether the file is a CommonJS module: it has no import or export declarations, and it calls require or sets exports. */
  boolean isCommonJSModule();
}
