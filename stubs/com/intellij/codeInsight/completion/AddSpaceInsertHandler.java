// Stand-in for the IDE platform's AddSpaceInsertHandler: a space after the item, unless one is there; the caret after it.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public class AddSpaceInsertHandler implements InsertHandler<LookupElement> {
  public static final AddSpaceInsertHandler INSTANCE = new AddSpaceInsertHandler();

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    Editor editor = context.getEditor();
    int offset = editor.getCaretModel().getOffset();
    CharSequence text = editor.getDocument().getCharsSequence();
    if (offset >= text.length() || text.charAt(offset) != ' ') editor.getDocument().insertString(offset, " ");
    editor.getCaretModel().moveToOffset(offset + 1);
  }
}
