// Stand-in for the IDE platform's JsonFileType: the file type of .json files.
package com.intellij.json;

import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class JsonFileType extends LanguageFileType {
  public static final JsonFileType INSTANCE = new JsonFileType();

  protected JsonFileType() {
    super(JsonLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "JSON";
  }

  @Override
  public @NotNull String getDescription() {
    return "JSON";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "json";
  }

  /**
   * No icon in this stub; the platform shows its JSON icon.
   */
  @Override
  public Icon getIcon() {
    return null;
  }
}
