package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;

import java.util.Map;

/**
 * The compiler options of the files that no tsconfig takes.
 */
public class SetCompilerOptionsForInferredProjectsArgs implements JSLanguageServiceObject {
  /**
   * Keyed by compiler option name; the values go to the service as given.
   */
  public Map<String, Object> options;
}
