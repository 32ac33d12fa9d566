/*
 * The single file type for JavaScript sources, bound to JavascriptLanguage.INSTANCE, with the
 * fixed name "JavaScript" and default extension "js".
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.JavaScriptCoreIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class JavaScriptFileType extends LanguageFileType {
  public static final LanguageFileType INSTANCE = new JavaScriptFileType();

  /**
   * The constructor is private, so INSTANCE is the only object of this type.
   */
  private JavaScriptFileType() {
    super(JavascriptLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "JavaScript";
  }

  @NotNull
  @Override
  public String getDescription() {
    // The description is localized and read by key from JavaScriptFrontBackBundle, while getName
    // returns a fixed string.
    return JavaScriptFrontBackBundle.message("filetype.javascript.description");
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "js";
  }

  @Override
  public Icon getIcon() {
    return JavaScriptCoreIcons.FileTypes.JavaScriptFile;
  }
}
