// Stand-in for the IDE platform's PlatformUtils. The host is never a remote backend.
package com.intellij.util;

public final class PlatformUtils {
  public static boolean isFleetBackend() {
    return false;
  }
}
