/*
 * Lets an export statement tell from its own tokens and children whether it re-exports everything,
 * and from which module.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.Nullable;

/**
 * An export declaration.
 */
public interface ES6ExportDeclaration extends JSStatement {
  /** export * from "module" */
  default boolean isExportAll() {
    return getNode().findChildByType(JSTokenTypes.MULT) != null;
  }

  default @Nullable ES6FromClause getFromClause() {
    // Null for an export that has no from clause, such as `export { a }`.
    return PsiTreeUtil.getChildOfType(this, ES6FromClause.class);
  }
}
