/*
 * Defines the single file type for the TypeScript language, reached through INSTANCE because the
 * constructor is private. It reports the name "TypeScript", default extension "ts", a description
 * looked up in the message bundle and the TypeScript file icon.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.JavaScriptCoreIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptFileType extends LanguageFileType {
  public static final LanguageFileType INSTANCE = new TypeScriptFileType();

  private TypeScriptFileType() {
    super(JavaScriptSupportLoader.TYPESCRIPT);
  }

  @NotNull
  @Override
  public String getName() {
    return "TypeScript";
  }

  @NotNull
  @Override
  public String getDescription() {
    return JavaScriptFrontBackBundle.message("filetype.typescript.description");
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "ts";
  }

  @Override
  public Icon getIcon() {
    return JavaScriptCoreIcons.FileTypes.TypeScriptFile;
  }
}
