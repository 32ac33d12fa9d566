// Stand-in for the IDE platform's XmlHighlighterColors.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

public interface XmlHighlighterColors {
  /**
   * These keys have no fallback key, unlike the platform's XML keys, which fall back to default
   * markup colours.
   */
  TextAttributesKey XML_TAG = createTextAttributesKey("XML_TAG");
  TextAttributesKey XML_TAG_NAME = createTextAttributesKey("XML_TAG_NAME");
  TextAttributesKey XML_ATTRIBUTE_NAME = createTextAttributesKey("XML_ATTRIBUTE_NAME");
  TextAttributesKey XML_ATTRIBUTE_VALUE = createTextAttributesKey("XML_ATTRIBUTE_VALUE");
  TextAttributesKey XML_ENTITY_REFERENCE = createTextAttributesKey("XML_ENTITY_REFERENCE");
  TextAttributesKey XML_COMMENT = createTextAttributesKey("XML_COMMENT");
  TextAttributesKey XML_TAG_DATA = createTextAttributesKey("XML_TAG_DATA");
}
