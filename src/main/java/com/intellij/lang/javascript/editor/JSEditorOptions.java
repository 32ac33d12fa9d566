/*
 * Holds the JavaScript editor flags as public mutable fields of one application-level service.
 * Every option starts enabled.
 */
package com.intellij.lang.javascript.editor;

import com.intellij.openapi.application.ApplicationManager;

/**
 * The JavaScript editor's typing and pasting options, shared by every editor.
 */
public class JSEditorOptions {
  public boolean TEMPLATE_STRING_ON_TYPING = true;
  public boolean TEMPLATE_STRING_ON_COMPLETION = true;
  public boolean ESCAPE_ON_COPY_PASTE = true;
  public boolean CONVERT_HTML_TO_JSX = true;
  public boolean CONVERT_HTML_TO_REACT = true;
  public boolean ESCAPE_DOC_ON_COPY_PASTE = true;

  /**
   * This is fetched from the application rather than from a project, so all projects share one
   * instance.
   */
  public static JSEditorOptions getInstance() {
    return ApplicationManager.getApplication().getService(JSEditorOptions.class);
  }
}
