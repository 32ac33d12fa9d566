// Stand-in for the IDE platform's XmlTokenType: token types of XML.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;

public interface XmlTokenType {
  IElementType XML_NAME = new IElementType("XML_NAME", null);
}
