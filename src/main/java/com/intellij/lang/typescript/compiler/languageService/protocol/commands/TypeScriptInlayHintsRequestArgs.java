package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

/**
 * Asks for the inlay hints of a range of a file, given by its start offset and length.
 */
public class TypeScriptInlayHintsRequestArgs extends TypeScriptFileObject {
  /**
   * Both are counted in characters; the range ends at start + length.
   */
  public int start;
  public int length;
}
