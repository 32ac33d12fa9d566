// Stand-in for the IDE platform's XmlStringUtil.
package com.intellij.xml.util;

import org.jetbrains.annotations.Nullable;

public final class XmlStringUtil {
  /** The text with the characters that are markup in XML as entities. */
  public static @Nullable String escapeString(@Nullable String text) {
    if (text == null) return null;
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
