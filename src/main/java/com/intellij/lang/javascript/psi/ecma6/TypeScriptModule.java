package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNamedElement;

/**
 * A TypeScript namespace, or a module declared with declare module.
 */
public interface TypeScriptModule extends JSNamedElement {
  /** Whether the module is named by a string, as in declare module "name". */
  boolean isExternal();
}
