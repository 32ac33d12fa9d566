// Stand-in for the IDE platform's ParenthesesInsertHandler: parentheses after the item, spaced as asked, the caret
// inside them when there are parameters, else after them.
package com.intellij.codeInsight.completion.util;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public final class ParenthesesInsertHandler<T extends LookupElement> implements InsertHandler<T> {
  private final boolean myParameters, mySpaceBefore, mySpaceWithin, myRight;

  private ParenthesesInsertHandler(boolean parameters, boolean spaceBefore, boolean spaceWithin, boolean right) {
    myParameters = parameters;
    mySpaceBefore = spaceBefore;
    mySpaceWithin = spaceWithin;
    myRight = right;
  }

  /**
   * allowParametersOnNextLine is ignored here.
   */
  public static @NotNull ParenthesesInsertHandler<LookupElement> getInstance(boolean hasParameters, boolean spaceBeforeParentheses,
                                                                                         boolean spaceBetweenParentheses,
                                                                                         boolean insertRightParenthesis,
                                                                                         boolean allowParametersOnNextLine) {
    return new ParenthesesInsertHandler<>(hasParameters, spaceBeforeParentheses, spaceBetweenParentheses, insertRightParenthesis);
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull T item) {
    Editor editor = context.getEditor();
    int offset = editor.getCaretModel().getOffset();
    String open = (mySpaceBefore ? " (" : "(") + (mySpaceWithin && myParameters ? " " : "");
    String close = myRight ? (mySpaceWithin && myParameters ? " )" : ")") : "";
    // Fresh parentheses always go in at the caret, while the IDE's handler reuses an opening
    // parenthesis already after the item.
    editor.getDocument().insertString(offset, open + close);
    editor.getCaretModel().moveToOffset(offset + open.length() + (myParameters ? 0 : close.length()));
  }
}
