package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.Nullable;

/**
 * Opens a file: its text when it differs from the file on disk, and the kind of script it holds when its name does
 * not tell.
 */
public class TypeScriptOpenRequestArgs extends TypeScriptFileWithConfigArgs {
  /**
   * Both are fixed once built; null leaves the disk text, or the kind taken from the name.
   */
  public final String fileContent;
  public final String scriptKindName;

  public TypeScriptOpenRequestArgs(@Nullable String file, @Nullable String fileContent, @Nullable String projectFileName,
                                   @Nullable String scriptKindName) {
    super(file);
    this.fileContent = fileContent;
    // Set here because the super constructor takes only the file.
    this.projectFileName = LocalFilePath.create(projectFileName);
    this.scriptKindName = scriptKindName;
  }
}
