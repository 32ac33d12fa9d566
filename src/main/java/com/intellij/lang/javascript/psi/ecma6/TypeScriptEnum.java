/*
 * Lists an enum's members as its direct TypeScriptEnumField children in tree order; an enum
 * without members gives an empty array.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * A TypeScript enum.
 */
public interface TypeScriptEnum extends JSClass {
  default TypeScriptEnumField @NotNull [] getFields() {
    return Arrays.stream(getChildren()).filter(TypeScriptEnumField.class::isInstance).toArray(TypeScriptEnumField[]::new);
  }
}
