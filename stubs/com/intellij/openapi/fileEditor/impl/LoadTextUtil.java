// Stand-in for the IDE platform's LoadTextUtil: the text of a file as stored, in UTF-8.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class LoadTextUtil {
  /** At most maxLength characters of the file's text. */
  public static @NotNull CharSequence loadText(@NotNull VirtualFile file, int maxLength) {
    try {
      // Unlike the platform, line separators are not converted.
      String text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
      return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
