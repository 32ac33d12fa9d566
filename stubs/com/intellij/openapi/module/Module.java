// Stand-in for the IDE platform's Module: a part of a project.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface Module {
  @NotNull Project getProject();
}
