// Stand-in for the IDE platform's FileOffsetsManager: maps offsets between a file's text with its own
// line separators ("original") and the same text with each separator as one character ("converted").
package com.intellij.openapi.fileEditor.impl;

import org.jetbrains.annotations.NotNull;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

public final class FileOffsetsManager {
  public static final class LineOffsets {
    public final long myFileModificationStamp;
    public final int[] myOriginalLineOffsets;
    public final int[] myConvertedLineOffsets;
    public final boolean myLineOffsetsAreTheSame;

    LineOffsets(long stamp, int[] original, int[] converted, boolean same) {
      myFileModificationStamp = stamp;
      myOriginalLineOffsets = original;
      myConvertedLineOffsets = converted;
      myLineOffsetsAreTheSame = same;
    }
  }

  /** The line starts of the text, in original and in converted offsets; \r\n and \r separate lines. */
  public static @NotNull LineOffsets loadLineOffsets(@NotNull CharBuffer text, long modificationStamp) {
    List<Integer> original = new ArrayList<>(List.of(0)), converted = new ArrayList<>(List.of(0));
    int shrink = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
        shrink++;
        continue;
      }
      if (c == '\n' || c == '\r') {
        original.add(i + 1);
        converted.add(i + 1 - shrink);
      }
    }
    return new LineOffsets(modificationStamp, original.stream().mapToInt(Integer::intValue).toArray(),
                           converted.stream().mapToInt(Integer::intValue).toArray(), shrink == 0);
  }

  /** The offset in the same line of the other text, at the same column, kept inside the line. */
  public static int getCorrespondingOffset(int @NotNull [] fromLineOffsets, int @NotNull [] toLineOffsets, int offset) {
    int line = 0;
    while (line + 1 < fromLineOffsets.length && fromLineOffsets[line + 1] <= offset) line++;
    int result = toLineOffsets[line] + offset - fromLineOffsets[line];
    return line + 1 < toLineOffsets.length ? Math.min(result, toLineOffsets[line + 1] - 1) : result;
  }
}
