/*
 * Holds the file a request is about; instances are equal when their classes match exactly and
 * their paths are equal, with two null paths counting as equal.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;

import java.util.Objects;

/**
 * The arguments of a request about one file.
 */
public class TypeScriptFileObject implements JSLanguageServiceObject {
  public LocalFilePath file;

  @Override
  public boolean equals(Object o) {
    return o != null && getClass() == o.getClass() && Objects.equals(file, ((TypeScriptFileObject)o).file);
  }

  @Override
  public int hashCode() {
    // A null path hashes to zero, so two null-path objects, which equals treats as equal, share a
    // hash.
    return Objects.hashCode(file);
  }
}
