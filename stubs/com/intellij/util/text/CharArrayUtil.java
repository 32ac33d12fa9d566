// Stand-in for the IDE platform's CharArrayUtil.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

public final class CharArrayUtil {
  public static void getChars(@NotNull CharSequence src, char @NotNull [] dst, int dstOffset) {
    for (int i = 0; i < src.length(); i++) dst[dstOffset + i] = src.charAt(i);
  }
}
