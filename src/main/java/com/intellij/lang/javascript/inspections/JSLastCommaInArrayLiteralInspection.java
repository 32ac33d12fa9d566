/*
 * Flags a trailing comma before the closing bracket of an array literal and offers a quick fix,
 * skipping TypeScript and ES6 files. The visitor gets the comma from findErrorNode and ignores,
 * outside ActionScript, any array that is the operand of a unary minus. It then picks a fix from
 * the token before the comma. If that token is an empty expression, as in `[a, ,]`,
 * RemoveCommaAndInsertUndefined fills the hole with undefined and then removes the comma.
 * Otherwise a plain comma-removal fix is used.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSLastCommaInArrayLiteralInspection extends JSInspection {
  @NotNull
  @Override
  protected JSElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSArrayLiteralExpression(@NotNull JSArrayLiteralExpression node) {
        if (DialectDetector.isTypeScript(node) || DialectDetector.isES6(node)) return;
        PsiElement child = findErrorNode(node);
        if (child == null) return;
        if (!DialectDetector.isActionScript(node)) {
          // an array under a unary minus is not reported
          JSPrefixExpression prefixExpr = ObjectUtils.tryCast(node.getParent(), JSPrefixExpression.class);
          if (prefixExpr != null && prefixExpr.getOperationSign() == JSTokenTypes.MINUS) {
            return;
          }
        }
        ASTNode prev = TreeUtil.skipWhitespaceAndComments(child.getNode().getTreePrev(), false);
        LocalQuickFixAndIntentionActionOnPsiElement fix;
        // An empty expression here means the comma closes a hole, so the fix targets that hole
        // rather than the comma itself.
        if (prev != null && prev.getElementType() == JSStubElementTypes.EMPTY_EXPRESSION) {
          fix = new RemoveCommaAndInsertUndefined(prev.getPsi());
        }
        else {
          fix = JSFixFactory.getInstance().removeASTNodeFix("javascript.validation.message.remove.unneeded.comma.fix", child);
        }
        // The problem is anchored on the comma, so the highlight covers only that token.
        holder.registerProblem(
          child,
          JavaScriptBundle.message("javascript.validation.message.unneeded.comma"),
          new LocalQuickFix[]{fix}
        );
      }
    };
  }

  @Nullable
  public static PsiElement findErrorNode(@NotNull JSArrayLiteralExpression node) {
    // This looks at the sibling before the last child, which is the token just ahead of the
    // closing bracket when the literal is closed.
    PsiElement lastChild = node.getLastChild();
    PsiElement child = lastChild != null ? lastChild.getPrevSibling() : null;
    if (child == null) return null;
    ASTNode childNode = TreeUtil.skipWhitespaceAndComments(child.getNode(), false);
    if (childNode != null && childNode.getElementType() == JSTokenTypes.COMMA) return childNode.getPsi();
    return null;
  }

  private static class RemoveCommaAndInsertUndefined extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected RemoveCommaAndInsertUndefined(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The hole is replaced first, and then the trailing comma is looked up again from the array
      // that now holds the undefined node, rather than reusing an element from before the edit.
      PsiElement undefined = JSConsecutiveCommasInArrayLiteralInspection.InsertUndefinedFix.replaceWithUndefined(startElement);
      PsiElement parent = undefined.getParent();
      if (parent instanceof JSArrayLiteralExpression) {
        PsiElement comma = findErrorNode((JSArrayLiteralExpression)parent);
        // After the replacement, the trailing comma that triggered this fix is expected to still
        // be the last token before the bracket.
        assert comma != null;
        JSFixFactory.getInstance()
          .removeASTNodeFix("javascript.validation.message.remove.unneeded.comma.fix", comma)
          .invoke(project, file, editor, comma, comma);
      }
    }

    @NotNull
    @Override
    public String getText() {
      return JavaScriptBundle.message("javascript.validation.message.remove.unneeded.comma.fix");
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      // The family name reuses the display text, so both show the same remove-comma message.
      return getText();
    }
  }
}
