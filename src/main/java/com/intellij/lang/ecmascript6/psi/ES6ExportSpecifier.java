package com.intellij.lang.ecmascript6.psi;

/**
 * A named export.
 */
public interface ES6ExportSpecifier extends ES6ImportExportSpecifier {
}
