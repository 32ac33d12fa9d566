// Stand-in for the IDE platform's URLUtil.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class URLUtil {
  /** Encodes as JavaScript's encodeURIComponent does: all but letters, digits and - _ . ! ~ * ' ( ). */
  public static @NotNull String encodeURIComponent(@NotNull String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8)
      .replace("+", "%20").replace("%21", "!").replace("%27", "'")
      .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
  }
}
