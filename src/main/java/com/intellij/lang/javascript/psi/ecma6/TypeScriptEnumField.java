package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSField;

/**
 * A member of a TypeScript enum.
 */
public interface TypeScriptEnumField extends JSField {
}
