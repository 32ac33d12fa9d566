package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A named import or export.
 */
public interface ES6ImportExportSpecifier extends JSElement, ES6ImportExportDeclarationPart {
}
