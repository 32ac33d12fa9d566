// Stand-in for the IDE platform's PathShortener: a path field may show "~" for the user home.
package com.intellij.webcore.ui;

import com.intellij.openapi.util.io.FileUtil;

import javax.swing.JTextField;

public final class PathShortener {
  /**
   * An empty body here; the platform field shows the user home as "~".
   */
  public static void enablePathShortening(JTextField textField, JTextField baseDir) {
  }

  /** The field's path with a leading "~" expanded, system-independent. */
  public static String getAbsolutePath(JTextField textField) {
    String text = textField.getText().trim();
    if (text.equals("~") || text.startsWith("~/")) text = System.getProperty("user.home") + text.substring(1);
    return FileUtil.toSystemIndependentName(text);
  }
}
