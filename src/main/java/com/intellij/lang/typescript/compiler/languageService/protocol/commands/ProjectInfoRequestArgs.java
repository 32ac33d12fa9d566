package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

/**
 * Asks for the project of a file, with the names of its files if needed.
 */
public class ProjectInfoRequestArgs extends TypeScriptFileWithConfigArgs {
  /**
   * False leaves the response's fileNames unset, so only the config name comes back.
   */
  public boolean needFileNameList;
}
