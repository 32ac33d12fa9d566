package com.intellij.lang.ecmascript6.psi;

/**
 * A named import.
 */
public interface ES6ImportSpecifier extends ES6ImportExportSpecifier {
}
