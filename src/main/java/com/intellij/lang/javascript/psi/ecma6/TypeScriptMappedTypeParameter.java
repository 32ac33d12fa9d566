package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import org.jetbrains.annotations.Nullable;

/**
 * The parameter of a mapped type.
 */
public interface TypeScriptMappedTypeParameter extends TypeScriptGenericOrMappedTypeParameter {
  /** The type after in: the keys to map. */
  default @Nullable TypeScriptType getTypeElement() {
    return TypeScriptTypeParser.typeAfter(this, null);
  }

  /** The type after as, in the mapped type: the new keys. */
  default @Nullable TypeScriptType getNameType() {
    // The as clause belongs to the mapped type, not to the parameter, so it is looked up in the
    // parent.
    return TypeScriptTypeParser.typeAfter(getParent(), JSTokenTypes.AS_KEYWORD);
  }
}
