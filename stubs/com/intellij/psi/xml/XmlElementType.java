// Stand-in for the IDE platform's XmlElementType: node types of XML, which JSX and E4X literals hold.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;

public interface XmlElementType {
  IElementType XML_TAG = new IElementType("XML_TAG", null);
  IElementType XML_ATTRIBUTE = new IElementType("XML_ATTRIBUTE", null);
  IElementType XML_ATTRIBUTE_VALUE = new IElementType("XML_ATTRIBUTE_VALUE", null);
  IElementType XML_TEXT = new IElementType("XML_TEXT", null);
}
