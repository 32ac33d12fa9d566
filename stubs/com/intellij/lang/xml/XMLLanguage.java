// Stand-in for the IDE platform's XMLLanguage: the language of XML and the markup languages made on it.
package com.intellij.lang.xml;

import com.intellij.lang.Language;

public class XMLLanguage extends Language {
  public static final XMLLanguage INSTANCE = new XMLLanguage();

  protected XMLLanguage() {
    super("XML");
  }
}
