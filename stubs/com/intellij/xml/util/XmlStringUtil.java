// Stand-in for the IDE platform's XmlStringUtil.
package com.intellij.xml.util;

import com.intellij.openapi.util.text.Strings;
import org.jetbrains.annotations.Nullable;

public final class XmlStringUtil {
  /** The text with the characters that are markup in XML as entities. */
  public static @Nullable String escapeString(@Nullable String text) {
    return text == null ? null : Strings.escapeXmlEntities(text);
  }
}
