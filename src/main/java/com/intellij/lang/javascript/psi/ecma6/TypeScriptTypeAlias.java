package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * A TypeScript type alias.
 */
public interface TypeScriptTypeAlias extends JSClass {
  /** The type after "=". */
  default @Nullable TypeScriptType getTypeDeclaration() {
    return TypeScriptTypeParser.typeAfter(this, JSTokenTypes.EQ);
  }

  /** The type after "=" as read from code; a kind of type not read from code (tuple, mapped, conditional...) by its text. */
  default @Nullable JSType getParsedTypeDeclaration() {
    TypeScriptType type = getTypeDeclaration();
    // An alias with no type after "=" gets no type at all, not even the text fallback.
    if (type == null) return null;
    JSType jsType = type.getJSType();
    // The text fallback keeps a type the parser can't build non-null, named as written, e.g.
    // `[string, number]` for a tuple.
    return jsType != null ? jsType : new JSTypeImpl(type.getText(), JSTypeSourceFactory.createTypeSource(type, true), Set.of());
  }
}
