package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import org.jetbrains.annotations.Nullable;

/**
 * A TypeScript type.
 */
public interface TypeScriptType extends JSTypeDeclaration {
  /** The type it stands for; null for a kind of type not read from code. */
  default @Nullable JSType getJSType() {
    // A null result is left to the caller; TypeScriptTypeAlias falls back to the type's text.
    return TypeScriptTypeParser.buildType(this);
  }
}
