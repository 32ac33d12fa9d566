/*
 * Defines the single file type for TypeScript with JSX, reached through INSTANCE because the
 * constructor is private. It reports the name "TypeScript JSX", default extension "tsx", a
 * description looked up in the message bundle and the TSX icon.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.JavaScriptCoreIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptJSXFileType extends LanguageFileType {
  public static final LanguageFileType INSTANCE = new TypeScriptJSXFileType();

  private TypeScriptJSXFileType() {
    super(JavaScriptSupportLoader.TYPESCRIPT_JSX);
  }

  @NotNull
  @Override
  public String getName() {
    return "TypeScript JSX";
  }

  @NotNull
  @Override
  public String getDescription() {
    return JavaScriptFrontBackBundle.message("filetype.typescript.jsx.description");
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "tsx";
  }

  @Override
  public Icon getIcon() {
    return JavaScriptCoreIcons.FileTypes.TSX;
  }
}
