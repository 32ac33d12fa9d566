// Stand-in for the IDE platform's StringUtil.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;
import java.util.Objects;

public final class StringUtil {
  @Contract("null -> true")
  public static boolean isEmpty(@Nullable CharSequence s) {
    return s == null || s.length() == 0;
  }

  public static @NotNull String notNullize(@Nullable String s) {
    return s == null ? "" : s;
  }

  public static boolean equals(@Nullable CharSequence a, @Nullable CharSequence b) {
    return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
  }

  public static @NotNull String trimEnd(@NotNull String s, @NotNull String suffix, boolean ignoreCase) {
    boolean ends = ignoreCase ? s.toLowerCase().endsWith(suffix.toLowerCase()) : s.endsWith(suffix);
    return ends ? s.substring(0, s.length() - suffix.length()) : s;
  }

  public static @NotNull String escapeLineBreak(@NotNull String s) {
    return s.replace("\n", "\\n").replace("\r", "\\r");
  }

  public static boolean endsWithChar(@Nullable CharSequence s, char c) {
    return s != null && s.length() > 0 && s.charAt(s.length() - 1) == c;
  }

  public static int lastIndexOf(@NotNull CharSequence s, char c, int start, int end) {
    for (int i = end - 1; i >= start; i--) {
      if (s.charAt(i) == c) return i;
    }
    return -1;
  }

  public static int countNewLines(@NotNull CharSequence s) {
    int count = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\n') count++;
    }
    return count;
  }

  public static @NotNull String toLowerCase(@NotNull String s) {
    return s.toLowerCase(Locale.ROOT);
  }

  public static @NotNull String replace(@NotNull String text, @NotNull String from, @NotNull String to) {
    return text.replace(from, to);
  }

  /** The message of an exception, else its class name. */
  public static @Nullable String getMessage(@NotNull Throwable e) {
    return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
  }

  public static @NotNull String trimLeading(@NotNull String s) {
    return s.stripLeading();
  }

  public static @NotNull String repeat(@NotNull String s, int count) {
    return s.repeat(count);
  }

  public static <T> @NotNull String join(T @NotNull [] items, @NotNull com.intellij.util.Function<? super T, String> f, @NotNull String separator) {
    return java.util.Arrays.stream(items).map(f::fun).collect(java.util.stream.Collectors.joining(separator));
  }

  public static boolean equalsIgnoreCase(@Nullable CharSequence s1, @Nullable CharSequence s2) {
    return s1 == null ? s2 == null : s2 != null && s1.toString().equalsIgnoreCase(s2.toString());
  }
}
