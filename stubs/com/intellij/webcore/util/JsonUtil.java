// Stand-in for the IDE platform's JsonUtil.
package com.intellij.webcore.util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public final class JsonUtil {
  /** The next value if it is a string; any other value is skipped and gives null. */
  public static @Nullable String nextStringOrSkip(@NotNull JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.STRING) return reader.nextString();
    reader.skipValue();
    return null;
  }
}
