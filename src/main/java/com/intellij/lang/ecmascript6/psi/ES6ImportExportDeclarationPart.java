package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A part of an import or export declaration.
 */
public interface ES6ImportExportDeclarationPart extends JSElement {
}
