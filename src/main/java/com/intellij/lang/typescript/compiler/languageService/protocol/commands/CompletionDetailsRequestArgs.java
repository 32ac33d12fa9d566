package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

/**
 * Asks for the details of completion entries, by name, at a position.
 */
public class CompletionDetailsRequestArgs extends TypeScriptFileLocationRequestArgs {
  /**
   * Several names ask for the details of several entries in one request.
   */
  public String[] entryNames;
}
