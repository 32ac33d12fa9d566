// Stand-in for the IDE platform's SystemInfo: the operating system this runs on.
package com.intellij.openapi.util;

public final class SystemInfo {
  public static final boolean isWindows = System.getProperty("os.name").startsWith("Windows");
}
