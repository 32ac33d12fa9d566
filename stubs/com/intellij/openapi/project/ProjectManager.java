// Stand-in for the IDE platform's ProjectManager: the default project stands for settings of projects not made yet.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.project.impl.ProjectImpl;

import java.nio.file.Path;

public final class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();
  private Project myDefaultProject;

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  public synchronized Project getDefaultProject() {
    if (myDefaultProject == null) {
      myDefaultProject = new ProjectImpl((ApplicationImpl)ApplicationManager.getApplication(), Path.of(System.getProperty("user.home")));
    }
    return myDefaultProject;
  }
}
