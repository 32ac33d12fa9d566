package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A name in a type position that only names an entity: `A.B` of `import x = A.B`.
 */
public interface TypeScriptEntityName extends JSElement {
}
