// Stand-in for the IDE platform's WebProjectTemplate: a wizard entry that makes a web project with its peer's settings.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectGeneratorPeer;

public abstract class WebProjectTemplate<T> {
  public abstract String getName();

  public String getId() {
    return getClass().getName();
  }

  public abstract ProjectGeneratorPeer<T> createPeer();

  public abstract void generateProject(Project project, VirtualFile baseDir, T settings, Module module);

  public abstract void configureModule(Module module, VirtualFile baseDir, T settings);
}
