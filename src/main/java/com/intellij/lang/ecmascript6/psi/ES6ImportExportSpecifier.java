package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.Nullable;

/**
 * A named import or export: `name` or `name as alias`, a reference to the declaration named.
 */
public interface ES6ImportExportSpecifier extends JSElement, ES6ImportExportDeclarationPart, JSPsiReferenceElement {
  /**
   * String literals count as names, as in `"a-b" as c`.
   */
  TokenSet NAMES = TokenSet.orSet(JSKeywordSets.IDENTIFIER_NAMES, JSTokenTypes.STRING_LITERALS);

  /** The name the declaration has where it comes from. */
  @Override
  default @Nullable PsiElement getReferenceNameElement() {
    // The first name child, which is the one before `as`.
    ASTNode name = getNode().findChildByType(NAMES);
    return name == null ? null : name.getPsi();
  }

  /** The name after `as`, if any. */
  default @Nullable PsiElement getAlias() {
    ASTNode as = getNode().findChildByType(JSTokenTypes.AS_KEYWORD);
    // Starts at `as` but never returns it, in case `as` is itself an identifier name. Without `as`
    // there is no alias.
    for (ASTNode n = as; n != null; n = n.getTreeNext()) if (NAMES.contains(n.getElementType()) && n != as) return n.getPsi();
    return null;
  }

  /** The name it is known by after the import or export. */
  default @Nullable String getDeclaredName() {
    // The alias wins over the original name.
    PsiElement name = getAlias() != null ? getAlias() : getReferenceNameElement();
    // One quote is removed at each end, so 'a-b' gives a-b.
    return name == null ? null : name.getText().replaceAll("^['\"]|['\"]$", "");
  }
}
