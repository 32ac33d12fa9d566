// Stand-in for the IDE platform's CharSequenceReader: a Reader over a CharSequence.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

import java.io.Reader;

public final class CharSequenceReader extends Reader {
  private final CharSequence myText;
  private int myPosition;

  public CharSequenceReader(@NotNull CharSequence text) {
    myText = text;
  }

  @Override
  public int read(char @NotNull [] buffer, int offset, int length) {
    if (myPosition >= myText.length()) return -1;
    int count = Math.min(length, myText.length() - myPosition);
    for (int i = 0; i < count; i++) buffer[offset + i] = myText.charAt(myPosition++);
    return count;
  }

  @Override
  public void close() {
  }
}
