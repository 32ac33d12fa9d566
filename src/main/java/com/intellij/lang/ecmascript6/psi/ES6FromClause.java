package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsFactory;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

/**
 * The module an import or export names.
 */
public interface ES6FromClause extends JSElement {
  /** The file of the module, when it can be found. */
  default @NotNull Collection<PsiElement> resolveReferencedElements() {
    ASTNode literal = getNode().findChildByType(JSTokenTypes.STRING_LITERALS);
    VirtualFile file = getContainingFile().getVirtualFile();
    if (literal == null || file == null || file.getParent() == null || literal.getTextLength() < 2) return List.of();
    String module = literal.getText().substring(1, literal.getTextLength() - 1);
    VirtualFile target = TypeScriptFileImportsFactory.resolve(file.getParent(), module);
    PsiFile psiFile = target == null ? null : PsiManager.getInstance(getProject()).findFile(target);
    return psiFile == null ? List.of() : List.of(psiFile);
  }
}
