// Stand-in for the IDE platform's Strings: string helpers.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class Strings {
  public static @NotNull String escapeXmlEntities(@NotNull String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
