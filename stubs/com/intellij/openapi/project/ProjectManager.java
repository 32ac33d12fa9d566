// Stand-in for the IDE platform's ProjectManager: the default project stands for settings of projects not made yet.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.project.impl.ProjectImpl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();
  private Project myDefaultProject;

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  /** A project over an empty folder of its own. */
  public synchronized Project getDefaultProject() {
    if (myDefaultProject == null) {
      try {
        myDefaultProject = new ProjectImpl((ApplicationImpl)ApplicationManager.getApplication(), Files.createTempDirectory("default-project"));
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return myDefaultProject;
  }
}
