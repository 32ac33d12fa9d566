// Stand-in for the IDE platform's LightEdit. The host opens no light-edit projects.
package com.intellij.ide.lightEdit;

import com.intellij.openapi.project.Project;

public final class LightEdit {
  public static boolean owns(Project project) {
    return false;
  }
}
