/*
 * Exposes one option flag, on by default, through the application-level service instance that
 * getInstance returns.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.openapi.application.ApplicationManager;

/**
 * The JavaScript refactoring options the dialogs remember.
 */
public final class JSRefactoringSettings {
  public boolean RENAME_SEARCH_FOR_COMPONENT_USAGES = true;

  public static JSRefactoringSettings getInstance() {
    return ApplicationManager.getApplication().getService(JSRefactoringSettings.class);
  }
}
