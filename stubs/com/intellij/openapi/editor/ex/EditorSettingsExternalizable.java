// Stand-in for the IDE platform's EditorSettingsExternalizable: the editor options of the application.
package com.intellij.openapi.editor.ex;

import org.jetbrains.annotations.NotNull;

public final class EditorSettingsExternalizable {
  private static final EditorSettingsExternalizable INSTANCE = new EditorSettingsExternalizable();
  public boolean INSERT_PARENTHESES_AUTOMATICALLY = true;

  public static @NotNull EditorSettingsExternalizable getInstance() {
    return INSTANCE;
  }

  public boolean isInsertParenthesesAutomatically() {
    return INSERT_PARENTHESES_AUTOMATICALLY;
  }
}
