// Stand-in for the IDE platform's TextRange: a range of offsets in a text.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public class TextRange implements Segment {
  private final int myStartOffset;
  private final int myEndOffset;

  /**
   * No check here that 0 <= start <= end, which the platform asserts; a reversed range gives a
   * negative getLength.
   */
  public TextRange(int startOffset, int endOffset) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  public static @NotNull TextRange create(int startOffset, int endOffset) {
    return new TextRange(startOffset, endOffset);
  }

  @Override
  public final int getStartOffset() {
    return myStartOffset;
  }

  @Override
  public final int getEndOffset() {
    return myEndOffset;
  }

  public final int getLength() {
    return myEndOffset - myStartOffset;
  }

  public @NotNull TextRange shiftRight(int delta) {
    return new TextRange(myStartOffset + delta, myEndOffset + delta);
  }

  public boolean intersects(@NotNull TextRange other) {
    return Math.max(myStartOffset, other.myStartOffset) <= Math.min(myEndOffset, other.myEndOffset);
  }

  public boolean contains(@NotNull TextRange range) {
    return myStartOffset <= range.myStartOffset && range.myEndOffset <= myEndOffset;
  }

  public boolean contains(int offset) {
    return myStartOffset <= offset && offset < myEndOffset;
  }

  public @NotNull String substring(@NotNull String text) {
    return text.substring(myStartOffset, myEndOffset);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange r && r.myStartOffset == myStartOffset && r.myEndOffset == myEndOffset;
  }

  @Override
  public int hashCode() {
    return myStartOffset * 31 + myEndOffset;
  }

  @Override
  public String toString() {
    return "(" + myStartOffset + "," + myEndOffset + ")";
  }
}
