package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * The arguments of a request about a file and the project (its tsconfig) it is to be seen in.
 */
public class TypeScriptFileWithConfigArgs extends TypeScriptFileObject {
  public LocalFilePath projectFileName;

  public TypeScriptFileWithConfigArgs() {
  }

  public TypeScriptFileWithConfigArgs(@Nullable String file) {
    this.file = LocalFilePath.create(file);
  }

  @Override
  public boolean equals(Object o) {
    // super.equals has already checked that the classes match, so this cast cannot fail.
    return super.equals(o) && Objects.equals(projectFileName, ((TypeScriptFileWithConfigArgs)o).projectFileName);
  }

  @Override
  public int hashCode() {
    // Combines the file hash with the config hash, so that hashCode agrees with equals.
    return 31 * super.hashCode() + Objects.hashCode(projectFileName);
  }
}
