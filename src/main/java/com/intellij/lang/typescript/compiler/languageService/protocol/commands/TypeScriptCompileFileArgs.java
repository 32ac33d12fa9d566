package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;

/**
 * Compiles a file, or the project of a config when no file is given. A rich response holds the diagnostics too; a
 * forced compile writes the output even when the config turns compiling on save off.
 */
public class TypeScriptCompileFileArgs extends TypeScriptFileWithConfigArgs {
  public boolean richResponse;
  /**
   * Both flags false make a plain compile with no diagnostics back.
   */
  public boolean forced;
  public LocalFilePath contentRootForMacro;
  public LocalFilePath sourceRootForMacro;
}
