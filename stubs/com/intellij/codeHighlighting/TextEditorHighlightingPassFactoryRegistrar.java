// Stand-in for the IDE platform's TextEditorHighlightingPassFactoryRegistrar: the extension
// (highlightingPassFactory in plugin.xml) that registers a plug-in's pass factories for a project.
package com.intellij.codeHighlighting;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface TextEditorHighlightingPassFactoryRegistrar {
  void registerHighlightingPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar, @NotNull Project project);
}
