package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSField;
import org.jetbrains.annotations.NotNull;

/**
 * A member of a TypeScript enum.
 */
public interface TypeScriptEnumField extends JSField {
  default @NotNull EnumConstantValue getConstantValue() {
    return EnumConstantValue.of(this);
  }
}
