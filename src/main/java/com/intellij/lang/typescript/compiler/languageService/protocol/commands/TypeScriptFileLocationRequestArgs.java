/*
 * Arguments for a request at a position in a file, adding line and offset to the file and config
 * fields.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

public class TypeScriptFileLocationRequestArgs extends TypeScriptFileWithConfigArgs {
  public int line;
  public int offset;
}
