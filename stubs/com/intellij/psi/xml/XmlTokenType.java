// Stand-in for the IDE platform's XmlTokenType: token types of XML.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;

/**
 * Only five of the platform's many XML token types.
 */
public interface XmlTokenType {
  IElementType XML_NAME = new IElementType("XML_NAME", null);
  IElementType XML_START_TAG_START = new IElementType("XML_START_TAG_START", null);
  IElementType XML_TAG_NAME = new IElementType("XML_TAG_NAME", null);
  IElementType XML_DATA_CHARACTERS = new IElementType("XML_DATA_CHARACTERS", null);
  IElementType XML_END_TAG_START = new IElementType("XML_END_TAG_START", null);
}
