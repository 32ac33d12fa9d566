package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import org.jetbrains.annotations.Nullable;

/**
 * A TypeScript type alias.
 */
public interface TypeScriptTypeAlias extends JSClass {
  /** The type after "=". */
  default @Nullable TypeScriptType getTypeDeclaration() {
    return TypeScriptTypeParser.typeAfter(this, JSTokenTypes.EQ);
  }

  default @Nullable JSType getParsedTypeDeclaration() {
    TypeScriptType type = getTypeDeclaration();
    return type == null ? null : type.getJSType();
  }
}
