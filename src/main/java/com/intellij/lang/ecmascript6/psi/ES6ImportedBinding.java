package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSNamedElement;

/**
 * The default or namespace binding of an import.
 */
public interface ES6ImportedBinding extends JSNamedElement, ES6ImportExportDeclarationPart {
}
