package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;

/**
 * A type parameter of a declaration or of a mapped type.
 */
public interface TypeScriptGenericOrMappedTypeParameter extends JSNamedElement {
  /** What the type parameter is known by in the types that use it: its name. */
  default @NotNull String getGenericId() {
    // Never null, even for a parameter without a name, so unnamed parameters share one id.
    return StringUtil.notNullize(getName());
  }
}
